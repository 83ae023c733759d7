/*
 * Shows a small pulsing circle near the top-left of the screen for the text passed in the
 * "ttt-text" extra. Tapping the circle searches that text through DictionaryManager and closes the
 * activity; left alone, it closes itself after five seconds.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class TTTCircleActivity extends AppCompatActivity implements View.OnClickListener {
	private ImageView circleIcon;
	private String pendingText;
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		View view = getWindow().getDecorView();
		
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
		// Assigning flags replaces every other window flag with FLAG_WATCH_OUTSIDE_TOUCH alone;
		// the window sits 10 px from the left edge.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 10;
		params.y = 0;
		params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

		WindowManager windowManager = getWindowManager();
		windowManager.updateViewLayout(view, params);
	}

	@Override
	public void onClick(View view) {
		// With no text or empty text a tap does nothing, and the circle stays until the timeout.
		if (view == circleIcon && !TextUtils.isEmpty(pendingText)) {
			DictionaryManager.getInstance(this).search(this, pendingText);
			finish();
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.ttt_circle);
        
        circleIcon = findViewById(R.id.imageCircleIcon);
        if (circleIcon != null) {
        	circleIcon.setOnClickListener(this);
		}

        if (getIntent().hasExtra("ttt-text")) {
			pendingText = getIntent().getStringExtra("ttt-text");
		}
        
        final RelativeLayout pulse = findViewById(R.id.pulse_circle);
        // The pulse_circle background must be an AnimationDrawable, or this cast throws.
        final AnimationDrawable frameAnimation = (AnimationDrawable) pulse.getBackground();
        frameAnimation.start();
        
        setTitle(" ");
		// The Handler binds to the looper of the thread running onCreate; isFinishing skips the
		// timeout when a tap has already closed the activity.
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                	try {
						TTTCircleActivity.this.finish();
					} catch (Exception e) {
					}
                }
            }
        }, 5000);
    }

}
