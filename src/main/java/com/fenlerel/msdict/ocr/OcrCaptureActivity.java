package com.fenlerel.msdict.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenlerel.msdict.viewer.MainActivity;

/**
 * Camera capture of a printed word: the text the camera reads is looked up in the dictionary
 * (MainActivity, ACTION_SEARCH with the first recognised word).
 */
public class OcrCaptureActivity extends Activity implements CameraTextReader.Listener {

    private CameraTextReader reader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reader = new CameraTextReader(this, getIntent().getIntExtra("width", 0), this);
        reader.start();
    }

    @Override
    protected void onDestroy() {
        reader.stop();
        super.onDestroy();
    }

    @Override
    public void onTextRecognized(String text) {
        String word = text != null ? text.trim().split("\\s+")[0] : "";
        if (word.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_SEARCH, null, this, MainActivity.class);
            intent.putExtra("query", word);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
