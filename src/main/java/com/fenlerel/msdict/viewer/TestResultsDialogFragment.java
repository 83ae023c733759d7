package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class TestResultsDialogFragment extends DialogFragment {

    public static TestResultsDialogFragment newInstance(String title, int totalQuestions, int correctAnswers, int wrongAnswers) {
        TestResultsDialogFragment dialog = new TestResultsDialogFragment();

        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putInt("QUESTIONS", totalQuestions);
        args.putInt("CORRECT", correctAnswers);
        args.putInt("INCORRECT", wrongAnswers);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = MSDictApp.wrapForDialog(getActivity());
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(AppResources.Strings.test_results_dialog_title)
                .setView(View.inflate(context, AppResources.Layouts.test_results_fragment, null))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (args.getString("TITLE") != null)
            dialog.setTitle(args.getString("TITLE"));

        int questions = args.getInt("QUESTIONS");
        int correctAnswers = args.getInt("CORRECT");
        int wrongAnswers = args.getInt("INCORRECT");

        TextView correct = (TextView) dialog.findViewById(AppResources.ViewIds.answers_correct_lbl);
        correct.setText(String.format(getActivity().getResources().getString(AppResources.Strings.flashcards_answers_correct),
                correctAnswers, questions));

        TextView wrong = (TextView) dialog.findViewById(AppResources.ViewIds.answers_incorrect_lbl);
        wrong.setText(String.format(getActivity().getResources().getString(AppResources.Strings.flashcards_answers_incorrect),
                wrongAnswers, questions));

        TextView skipped = (TextView) dialog.findViewById(AppResources.ViewIds.answers_skipped_lbl);
        int skippedAnswers = questions - correctAnswers - wrongAnswers;
        skipped.setText(String.format(getActivity().getResources().getString(AppResources.Strings.flashcards_answers_skipped),
                skippedAnswers, questions));

        float percent = 0;
        if (questions > 0)
            percent = correctAnswers * 100.0F / questions;

        TextView percentages = (TextView) dialog.findViewById(AppResources.ViewIds.answers_percent_lbl);
        percentages.setText(String.format(getActivity().getResources().getString(AppResources.Strings.flashcards_answers_percent),
                percent));

        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                getActivity().finish();
            }
        };
        getDialog().setOnDismissListener(onDismissListener);
    }
}
