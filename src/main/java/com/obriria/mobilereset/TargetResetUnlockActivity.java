/*
 * Android screen where a user answers up to four security questions, may enter a new password, and
 * asks the shared Presenter to reset a password or unlock an account. onCreate binds every view,
 * fills the questions and action buttons from the SessionInfo singleton, hides the progress and
 * result panels, then registers with the Presenter. The Presenter drives the screen through the
 * IPresenterInteraction callbacks: it reads answers and the password, and shows progress, alerts
 * and results. Most callbacks wrap their view work in runOnUiThread, so they can be called from
 * any thread. Taps are forwarded to the Presenter, and onDestroy unregisters the activity.
 */
package com.obriria.mobilereset;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obriria.mobilereset.model.SessionInfo;
import com.obriria.mobilereset.presenter.IPresenterInteraction;
import com.obriria.mobilereset.presenter.Presenter;

/**
 * Also listens for key events on the password field, only to stop the hint text from flashing once
 * that field is empty.
 */
public class TargetResetUnlockActivity extends AppCompatActivity implements IPresenterInteraction, View.OnKeyListener {
	private TextView textTargetName;

	/**
	 * Singleton taken at the end of onCreate; every button tap is forwarded to it.
	 */
	private Presenter mPresenter;
	
	// Actions to take: reset password or unlock account
	public enum Actions
	{
		/**
		 * Passed to Presenter.performAction and to toggleActionButton, which uses the value to
		 * choose which button to show or hide.
		 */
		UnlockAccount,
		ResetPassword
	}

	// Questions
	private TextView textNumberOfQuestions;
	/**
	 * Each question view pairs with the answer field below it; a pair is visible only when
	 * setUpQuestion received non-empty text for it, and getAnswers relies on that visibility.
	 */
	private TextView textQuestion1;
	private EditText editTextAnswer1;
	private TextView textQuestion2;
	private EditText editTextAnswer2;
	private TextView textQuestion3;
	private EditText editTextAnswer3;
	private TextView textQuestion4;
	private EditText editTextAnswer4;

	// Buttons
	private View buttonResetPassword;
	/**
	 * Both buttons start hidden and become visible only through showButtons or toggleActionButton.
	 */
	private View buttonUnlockAccount;


	//==============================================================================================
	// New password entry
	private boolean passwordHidden = true;

	/**
	 * passwordHidden starts true, so the call setPasswordVisibility(false) in onCreate actually
	 * flips it and applies the visible-password input type and the lit flashlight icon.
	 */
	private EditText editTextPassword;
	private ImageView imageViewFlashLight;
	private TextView textViewHint;

	/**
	 * Blinks the hint text; started by onClickUnlockAccount when a new password was typed, and
	 * stopped by onKey or by an unlock with an empty password.
	 */
	private Animation animTextFlash;


	//==============================================================================================
	// Progress bar controls
	private TextView progressBarText;
	/**
	 * Overlay shown by ShowProgressBar and hidden again by HideProgressBar.
	 */
	private View progressBarLayout;

	//==============================================================================================
	// Result controls
	private View layoutResult;
	/**
	 * Result panel filled and shown by showResult; its button carries the success flag as its tag.
	 */
	private ImageView imageViewResult;
	private TextView textViewResult;
	private TextView textViewResultText;
	private TextView textViewResultPassword;
	private TextView textViewResultButton;


	//==============================================================================================
	// Constructor and Destructor
	//==============================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_target_reset_unlock);

		// Set up UI elements
		textViewHint = findViewById(R.id.textViewHint);

		// Password entry
		editTextPassword = findViewById(R.id.editTextPassword);
        editTextPassword.setOnKeyListener(this);
		imageViewFlashLight = findViewById(R.id.imageViewFlashLight);
		// Hide / show password
		setPasswordVisibility(false);

		// Target name
		textTargetName = findViewById(R.id.textViewTargetName);

		// Action buttons
		buttonResetPassword = findViewById(R.id.buttonResetPassword);
		// Hidden first so that showButtons only has to reveal the actions the session allows.
		buttonResetPassword.setVisibility(View.GONE);
		buttonUnlockAccount = findViewById(R.id.buttonUnlockAccount);
		buttonUnlockAccount.setVisibility(View.GONE);

		// Security questions
		textNumberOfQuestions = findViewById(R.id.textViewNumberQuestions);
		// All question views must be bound before displayQuestions runs, because it reads and
		// hides each of them.
		textQuestion1 = findViewById(R.id.textViewQuestion1);
		editTextAnswer1 = findViewById(R.id.editTextAnswer1);
		textQuestion2 = findViewById(R.id.textViewQuestion2);
		editTextAnswer2 = findViewById(R.id.editTextAnswer2);
		textQuestion3 = findViewById(R.id.textViewQuestion3);
		editTextAnswer3 = findViewById(R.id.editTextAnswer3);
		textQuestion4 = findViewById(R.id.textViewQuestion4);
		editTextAnswer4 = findViewById(R.id.editTextAnswer4);
		// Set up the individual security questions
		displayQuestions();

		// If any of the actions are allowed (password reset or account unlock), show the buttons
		// for these actions
		showButtons();

		// Progress bar
		progressBarText = findViewById(R.id.textViewProgressBar);
		progressBarLayout = findViewById(R.id.layoutProgressBar);
		// Progress and result panels start hidden until the Presenter asks for them.
		progressBarLayout.setVisibility(View.GONE);

		// Result controls
		layoutResult = findViewById(R.id.layoutResult);
		imageViewResult = findViewById(R.id.imageViewSign);
		textViewResult = findViewById(R.id.textViewResult);
		textViewResultText = findViewById(R.id.textViewResultText);
		textViewResultPassword = findViewById(R.id.textViewResultPassword);
		textViewResultButton = findViewById(R.id.textViewResultButton);
		layoutResult.setVisibility(View.GONE);

		// Set up text flash animation
		animTextFlash = new AlphaAnimation(0.0f, 1.0f);
		// Fades alpha from 0 to 1 over 500 ms and then reverses, repeating without end, so the
		// hint pulses until clearAnimation is called.
		animTextFlash.setDuration(500); //You can manage the time of the blink with this parameter
		animTextFlash.setStartOffset(20);
		animTextFlash.setRepeatMode(Animation.REVERSE);
		animTextFlash.setRepeatCount(Animation.INFINITE);

		// Registration comes last so that any callback from the Presenter finds every view already
		// bound.
		mPresenter = Presenter.getInstance();
        mPresenter.registerActivity(this);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerActivity in onCreate.
		Presenter.getInstance().unRegisterActivity(this);
	}

    //==============================================================================================
    // IPresenterInteractions implementation
    //==============================================================================================
    public void setHintText(final int textID) {
        // On the UI thread runOnUiThread runs the code at once; from other threads it posts it, so
        // textID must be a string resource id.
        runOnUiThread (new Runnable() {
            @Override
            public void run() {
                textViewHint.setText(textID);
            }
        });
    }

    public void setHintText(final int text1ID, final int text2ID) {
        runOnUiThread (new Runnable() {
            @Override
            public void run() {
                // Joins the two resources with a space, for example "Enter" and "new password"
                // become "Enter new password".
                String text = getString(text1ID) + " " + getString(text2ID);
                textViewHint.setText(text);
            }
        });
    }

	/**
	 * Only reveals buttons and never hides them; the names must match "Reset Password" and "Unlock
	 * Account" exactly, and a null action list leaves both buttons hidden.
	 */
	private void showButtons() {
		SessionInfo sessionInfo = SessionInfo.getInstance();
		if (sessionInfo.actionList != null) {
			if (sessionInfo.actionList.contains("Reset Password")) {
				buttonResetPassword.setVisibility(View.VISIBLE);
			}

			if (sessionInfo.actionList.contains("Unlock Account")) {
				buttonUnlockAccount.setVisibility(View.VISIBLE);
			}
		}
	}

	// Show or hide the button according to whether the action is allowed
	public void toggleActionButton(final Actions button, final boolean state) {
		// A true state shows the button and a false state removes it from the layout (GONE), so it
		// takes no space.
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				if (button == Actions.ResetPassword) {
					buttonResetPassword.setVisibility( (state) ? View.VISIBLE : View.GONE );
				}
				else if(button == Actions.UnlockAccount) {
					buttonUnlockAccount.setVisibility( (state) ? View.VISIBLE : View.GONE );
				}
			}
		});
	}

	/**
	 * Hides every question, answer and the count label, so questions from an earlier refresh never
	 * stay on screen.
	 */
	private void clearQuestions() {
		textNumberOfQuestions.setVisibility(View.GONE);
		textQuestion1.setVisibility(View.GONE);
		editTextAnswer1.setVisibility(View.GONE);
		textQuestion2.setVisibility(View.GONE);
		editTextAnswer2.setVisibility(View.GONE);
		textQuestion3.setVisibility(View.GONE);
		editTextAnswer3.setVisibility(View.GONE);
		textQuestion4.setVisibility(View.GONE);
		editTextAnswer4.setVisibility(View.GONE);
	}

	/**
	 * A null or empty question leaves its pair hidden; a shown answer field is emptied so old text
	 * is not resubmitted.
	 */
	private void setUpQuestion(TextView questionView, EditText answerView, String question) {
		if(question != null && !question.isEmpty()) {
			questionView.setText(question);
			questionView.setVisibility(View.VISIBLE);

			answerView.setText("");
			answerView.setVisibility(View.VISIBLE);
		}
	}

	public void displayQuestions() {
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				clearQuestions();
				String[] questions =  SessionInfo.getInstance().getQuestions();
				// The length picks how many slots are filled in order; for example, three
				// questions fill slots one to three and slot four stays hidden.
				int numOfQuestions = questions.length;

				if(numOfQuestions > 0) {
					setUpQuestion(textQuestion1, editTextAnswer1, questions[0]);
				}
				if(numOfQuestions > 1) {
					setUpQuestion(textQuestion2, editTextAnswer2, questions[1]);
				}
				if(numOfQuestions > 2) {
					setUpQuestion(textQuestion3, editTextAnswer3, questions[2]);
				}
				if(numOfQuestions > 3) {
					setUpQuestion(textQuestion4, editTextAnswer4, questions[3]);
				}
				// One question uses the singular hint; for more, the count is formatted into
				// questions_hint, for example 3 gives the plural text with 3.
				if(numOfQuestions > 0) {
					if (numOfQuestions == 1) {
						textNumberOfQuestions.setText(getString(R.string.question_hint));
					} else {
						textNumberOfQuestions.setText(getString(R.string.questions_hint, numOfQuestions));
					}
					textNumberOfQuestions.setVisibility(View.VISIBLE);
				}
				else
				{
					textNumberOfQuestions.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Always returns four entries, with null for each hidden slot; two shown questions give
	 * [answer1, answer2, null, null].
	 */
	public String[] getAnswers() {
		String[] result = new String[4];

		if (editTextAnswer1.getVisibility() == View.VISIBLE) {
			result[0] = editTextAnswer1.getText().toString();
		}

		if (editTextAnswer2.getVisibility() == View.VISIBLE) {
			result[1] = editTextAnswer2.getText().toString();
		}

		if (editTextAnswer3.getVisibility() == View.VISIBLE) {
			result[2] = editTextAnswer3.getText().toString();
		}

		if (editTextAnswer4.getVisibility() == View.VISIBLE) {
			result[3] = editTextAnswer4.getText().toString();
		}

		return result;
	}

	/**
	 * Never null here, because toString on the field text yields an empty string when nothing is
	 * typed.
	 */
	public String getNewPassword () {
		return editTextPassword.getText().toString();
	}
	//==============================================================================================
	// End IPresenterInteractions implementation
	//==============================================================================================

	public void onClickResetPassword(View v) {
		// The keyboard is hidden before the action so it does not cover the progress or result
		// panels.
		hideKeyboard();
		mPresenter.performAction(Actions.ResetPassword);
	}

	public void onClickUnlockAccount(View v) {
		hideKeyboard();
		String newPassword = getNewPassword();
		// Unlocking proceeds only with an empty password field; when text is present, the hint
		// flashes to draw the user's attention and nothing is sent to the Presenter.
		if (newPassword != null && !newPassword.isEmpty()) {
			// A new password was entered: flash the hint text to catch user's attention
			textViewHint.startAnimation(animTextFlash);
		} else {
			// stop animation
			textViewHint.clearAnimation();
			mPresenter.performAction(Actions.UnlockAccount);
		}
	}

	private void hideKeyboard() {
		// Hide the keyboard so it won't block the results
		// Check if no view has focus:
		View view = this.getCurrentFocus();
		// If no view has focus there is no window token to use, so the keyboard is left as it is.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	// Watch for typed characters
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Key listeners run before the EditText applies the key, so this is the text before the
		// key; deleting the last character "a" shows "a" on key down and "" on key up, and the
		// key-up event stops the flashing.
		String text = editTextPassword.getText().toString();
		if (text == null || text.isEmpty()) {
			textViewHint.clearAnimation();
		}

		// Returning false lets the EditText still handle the key normally.
		return false;
	}

	public void onClickResultButton(View v) {
		// The result button's tag holds whether the shown result was a success
		boolean isSuccess = (Boolean)v.getTag();
		mPresenter.onClickResultButton(this, isSuccess);
	}

	//==============================================================================================
	// Manage Hide / Show password
	//==============================================================================================
	private void setPasswordVisibility(boolean newValue) {
		// Does nothing when the requested state is already set, which keeps the input type and
		// icon from being reset needlessly.
		if (passwordHidden != newValue){
			passwordHidden = newValue;

			if(passwordHidden) {
				// The password variation masks the text; the visible-password variation below
				// shows it and lights the flashlight icon.
				editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				imageViewFlashLight.setImageResource(R.drawable.icon_flashlight_off);
			}
			else {
				editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				imageViewFlashLight.setImageResource(R.drawable.icon_flashlight_on);
			}
		}
	}

	public void onFlashLightClick(View v) {
		// Each tap toggles between masked and visible.
		setPasswordVisibility(!passwordHidden);
	}


	//==============================================================================================
	// Progress bar methods
	//==============================================================================================
	public void setCaptionText(final String text) {
		// Writes into the target-name view at the top of the screen rather than the progress
		// label.
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				textTargetName.setText(text);
			}
		});
	}

	@Override
	public void ShowProgressBar(final String labelText)
	{
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				progressBarText.setText(labelText);
				progressBarLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void ShowProgressBar(int stringId) {
		// Resolves the resource on the calling thread, then defers to the string version, which
		// moves to the UI thread.
		String label = getString(stringId);
		ShowProgressBar(label);
	}

	@Override
	public void HideProgressBar() {
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				progressBarLayout.setVisibility(View.GONE);
			}
		});
	}

	//==============================================================================================
	// Generic Alert
	//==============================================================================================
	@Override
	public void ShowMessage(int idCaption, int idMessage) {
		// Resolves the message text, then uses the string version to build the dialog.
		ShowMessage(idCaption, getString(idMessage));
	}

	@Override
	public void ShowMessage(final int idCaption, final String message) {
		// Captured because inside the Runnable "this" refers to the Runnable, while the dialog
		// builder needs the activity as its context.
		final TargetResetUnlockActivity activity = this;

		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				// Built fresh on each call; the OK button only dismisses it, so the screen state
				// is unchanged.
				AlertDialog dlg = new AlertDialog.Builder(activity).create();
				dlg.setTitle(idCaption);
				dlg.setMessage(message);
				dlg.setButton( AlertDialog.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dlg.show();
			}
		});
	}

	//==============================================================================================
	// Result
	//==============================================================================================
	public void showResultSuccess(int resultTextId, String resultPassword) {
		// Success results offer a go-home button label, while the failure versions below use an OK
		// label.
		showResult(true, getString(resultTextId), resultPassword, getString(R.string.result_button_go_home));
	}

	public void showResultSuccess(int resultTextId) {
		showResult(true, getString(resultTextId), null, getString(R.string.result_button_go_home));
	}

	public void showResultSuccess(String messageText) {
		showResult(true, messageText, null, getString(R.string.result_button_go_home));
	}

	public void showResultFail(String resultText) {
		showResult(false, resultText, null, getString(R.string.result_button_ok));
	}

	public void showResultFail(int resultTextId) {
		showResult(false, getString(resultTextId), null, getString(R.string.result_button_ok));
	}

	/**
	 * A null password hides the password line, and a null button text hides the button; the image
	 * and heading follow isSuccess.
	 */
	public void showResult(final boolean isSuccess, final String resultText, final String resultPassword, final String resultButtonText) {
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				// Set image to be success / fail
				if(isSuccess) {
					imageViewResult.setImageResource(R.drawable.check_correct);
					textViewResult.setText(R.string.result_success);
				}
				else
				{
					imageViewResult.setImageResource(R.drawable.check_fail);
					textViewResult.setText(R.string.result_fail);
				}

				textViewResultText.setText(resultText);
				if(resultPassword != null) {
					textViewResultPassword.setText(resultPassword);
					textViewResultPassword.setVisibility(View.VISIBLE);
				}
				else
				{
					textViewResultPassword.setVisibility(View.GONE);
				}

				if (resultButtonText != null) {
					textViewResultButton.setText(resultButtonText);
					textViewResultButton.setVisibility(View.VISIBLE);
				}
				else {
					textViewResultButton.setVisibility(View.GONE);
				}

				// The tag is set even when the button is hidden, so onClickResultButton always
				// reads the flag of the latest result.
				textViewResultButton.setTag(isSuccess);

				// The panel is made visible only after every field is filled, so a half-updated
				// result is never shown.
				layoutResult.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideResult() {
		// Unlike showResult this is not wrapped in runOnUiThread, so it must be called on the UI
		// thread.
		layoutResult.setVisibility(View.GONE);
	}

	//==============================================================================================
	// Navigation
	//==============================================================================================
	public void goToActivity(Class activityClass) {
		// Starts the given activity class with no extras.
		Intent intent = new Intent(this, activityClass);
		startActivity(intent);

		// close this activity so the back button does not navigate here
		finish();
	}
}
