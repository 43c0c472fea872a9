/*
 * Screen for writing a message of at most six lines and posting it to the current room. A click on
 * publish queues a PostMessageEvent with the text and MyLocation's room ID, then disables the
 * button. mHttpHandler then either closes the screen with RESULT_OK, which MainActivity uses to
 * refresh its list, or shows a failure toast and re-enables the button.
 */
package com.bellero.costco;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bellero.costco.connection.ConnectionService;
import com.bellero.costco.event.ConnectionEvent;
import com.bellero.costco.event.EventHandler;
import com.bellero.costco.event.PostMessageEvent;
import com.bellero.costco.object.MyLocation;

public class PostMessageActivity extends Activity implements View.OnClickListener {

	Button backButton;
	EditText editText;
	Button publish_btn;

	EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (getClassName(msg).equals(PostMessageEvent.class.getName())) {
				// Any result other than SUCCESS counts as a failure and re-enables the publish
				// button so the user can retry.
				if (msg.what == ConnectionEvent.SUCCESS) {
					Toast.makeText(PostMessageActivity.this, R.string.send_done,Toast.LENGTH_SHORT).show();
					Intent mIntent = new Intent();
					setResult(RESULT_OK,mIntent);
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				} else {
					Toast.makeText(PostMessageActivity.this, R.string.send_failed,Toast.LENGTH_SHORT).show();
					publish_btn.setEnabled(true);
				}
				// Messages for other events get neither handling nor this base call.
				super.dispatchMessage(msg);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_message);

		editText = (EditText) findViewById(R.id.post_message_edit);
		publish_btn = (Button) findViewById(R.id.post_message_publich_btn);
		backButton = (Button) findViewById(R.id.back_btn);

		publish_btn.setOnClickListener(this);
		backButton.setOnClickListener(this);
		
		editText.addTextChangedListener(new TextWatcher() {
			String mFinalString;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// limit the message to six lines by restoring the previous text
				if (editText.getLineCount() > 6)
				{
					editText.setText(mFinalString);
					editText.setSelection(editText.getText().length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Snapshot taken before every edit. If the edit pushes the text past six lines,
				// onTextChanged puts this snapshot back, so typing a seventh line is undone.
				mFinalString = editText.getText().toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The color only signals whether there is text; the button stays enabled either
				// way, and onClick does its own empty check.
				if (editText.getText().toString().length() > 0)
					publish_btn.setTextColor(0xff4b4b00);
				else
					publish_btn.setTextColor(Color.GRAY);
			}
		});
	}

	@Override
	public void onClick(View v) {  
		int id = v.getId();
		switch (id) {
		case R.id.post_message_publich_btn:
			// An empty message does nothing and shows no toast.
			if (editText.getText().toString().length() > 0) {
				Toast.makeText(this, R.string.sending, Toast.LENGTH_SHORT).show();
				PostMessageEvent mPostMessageEvent = new PostMessageEvent(editText.getText().toString(),MyLocation.getInstance().roomID, this);
				mPostMessageEvent.setHandler(mHttpHandler);
				ConnectionService.getInstance().addAction(mPostMessageEvent);

				// Disabled while the request is pending so repeated taps do not post twice; only
				// the failure path re-enables it, because success closes the screen.
				publish_btn.setEnabled(false);
			}
			break;
		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Uses the same slide-out animation as the back button.
		super.onBackPressed();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

}
