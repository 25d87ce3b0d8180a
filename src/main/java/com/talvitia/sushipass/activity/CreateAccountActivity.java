/*
 * Runs the account registration form and the account edit form. The CREATION_MODE intent extra
 * picks the mode, and the mode changes the header image, which views are shown and how validation
 * behaves. The field editors, the birth date picker and the terms checkbox all call validateInput.
 * It copies the view contents into the String fields, checks them in a fixed order and shows the
 * next button as enabled or disabled. On the next button press, creation mode passes the values to
 * ConfirmAccountActivity as extras, while edit mode sends them directly through
 * UpdateAccountRequestHandler. populateFields reads the same extra keys that goToConfirmationPage
 * writes.
 */
package com.talvitia.sushipass.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.UpdateAccountRequestHandler;
import com.talvitia.sushipass.listeners.EditTextBackgroundChangeListener;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.ibm.icu.text.Transliterator;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * This activity supports 2 modes, creation and modification of account information
 *
 */
public class CreateAccountActivity extends GeneralActivity {

	private EditText emailText;
	private EditText passwordText;
	private EditText passwordConfirmationText;
	private EditText firstNameKanjiText;
	private EditText lastNameKanjiText;
	private Button dateOfBirthButton;

	/**
	 * Created only in edit mode, so it is used only on the edit path of the next button.
	 */
	private UpdateAccountRequestHandler req;
	/**
	 * These values are filled only by validateInput from the views. The next button handler and
	 * goToConfirmationPage read them after validateInput has run, so they are never stale at that
	 * point.
	 */
	private String userId;
	private String password;
	private String confirmedPassword;
	private String firstNameKanji;
	private String firstNameKana;
	private String lastNameKanji;
	private String lastNameKana;
	private String postalCode;

	private String dateOfBirth;

	/**
	 * Holds the activity so the anonymous listeners can pass it to ErrorUtils, where their own
	 * this would be the listener.
	 */
	private GeneralActivity me;

	/**
	 * Set from the intent in onCreate. It defaults to true when the extra is absent.
	 */
	private boolean creationMode = true;

	/* results of validateMandatoryInputWithPopup */
	private final static int FIELD_DEFAULT = -1;
	/**
	 * Codes returned by validateMandatoryInputWithPopup, one per check, in the order those checks
	 * run; validateInput maps each code to one warning string.
	 */
	private final static int FIELD_EMAIL = 0;
	private final static int FIELD_PASSWORD = 1;
	private final static int FIELD_CONFIRM_PASSWORD = 2;
	private final static int FIELD_LAST_NAME_KANJI = 3;
	private final static int FIELD_FIRST_NAME_KANJI = 4;
	private final static int FIELD_POSTAL_CODE = 5;
	private final static int FIELD_DATE_OF_BIRTH = 6;
	private final static int FIELD_AGREE_CHECKBOX = 7;

	/**
	 * Key read in onCreate and passed on to ConfirmAccountActivity, so both screens agree on the
	 * mode.
	 */
	public static String CREATION_MODE_EXTRA = "CREATION_MODE";

	/**
	 * The chosen birth date, with the month 0-based as in Calendar. The date picker callback,
	 * populateFields, validateInput and goToConfirmationPage all share it. The defaults match the
	 * VAL_NO_INPUT_DOB_Y/M/D values.
	 */
	private int startYear = 1900;
	private int startMonth = 0;
	private int startDay = 1;

	private Boolean dateInput = false;

	/**
	 * Read by validateMandatoryInputWithPopup, and only in creation mode.
	 */
	private Boolean isCheckboxChecked = false;

	public static final String VAL_NO_INPUT_POSTAL_CD = "000";
	public static final String VAL_NO_INPUT_DOB = "19000101";
	/**
	 * populateFields treats this year, month and day triple as "no birth date stored" and leaves
	 * the birth date button showing its label.
	 */
	public static final int VAL_NO_INPUT_DOB_Y = 1900;
	public static final int VAL_NO_INPUT_DOB_M = 0;
	public static final int VAL_NO_INPUT_DOB_D = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with doneIndicator further down, which runs once views, listeners and prefilled
		// values are in place.
		ProgressSpinner.showIndicator(this);
		me = this;

		Intent ii = getIntent();
		creationMode = ii.getBooleanExtra(CREATION_MODE_EXTRA, true);

		// The form layout is inflated into the scrollable container of this wrapper view, so
		// setMainView must run before the findViewById calls below.
		setMainView(getLayoutInflater().inflate(R.layout.activity_scrollable_view_withtitleimage, null));
		
		if(creationMode) {
			ImageView title = (ImageView) findViewById(R.id.header_title_image);
			setupImageTitleView(title, 45, true, R.drawable.header_register_title);
		} else {
			ImageView title = (ImageView) findViewById(R.id.header_title_image);
			setupImageTitleView(title, 45, true, R.drawable.header_infomodification_title);
		}

		LinearLayout ll = (LinearLayout) findViewById(R.id.scrollable_layout);
		View v = getLayoutInflater().inflate(R.layout.create_account_screen, null);
		ll.addView(v);

		emailText = (EditText) findViewById(R.id.email_input_box);
		passwordText = (EditText) findViewById(R.id.password_input_box);
		passwordConfirmationText = (EditText) findViewById(R.id.password_confirm_input_box);
		firstNameKanjiText = (EditText) findViewById(R.id.first_name_kanji);
		lastNameKanjiText = (EditText) findViewById(R.id.last_name_kanji);
		dateOfBirthButton = (Button) findViewById(R.id.birthdate_btn);

		// Listeners are attached before populateFields. Setting the prefilled text fires the
		// background watchers, and setDateOfBirthButton runs validateInput against views that are
		// already wired.
		setListeners();

		if(!creationMode) {
			populateFields();

			findViewById(R.id.account_creation_info_message).setVisibility(View.GONE);
			findViewById(R.id.view_qa_btn).setVisibility(View.GONE);
			findViewById(R.id.checkbox_accept).setVisibility(View.GONE);
			
			((ImageView)findViewById(R.id.create_new_account_btn)).setImageDrawable(getResources().getDrawable(R.drawable.btn_member_change_disabled));


			req = new UpdateAccountRequestHandler(this);

			// The email cannot be edited in edit mode, so the address from the intent is the one
			// sent with the update.
			emailText.setFocusable(false);
			emailText.setBackgroundResource(R.drawable.text_input_border_yellow);
		}

		// A birth date picker left open when the screen is recreated (a rotation) comes back
		// without its listener, so it is shown again from this screen.
		DialogFragment shownPicker = (DialogFragment) getFragmentManager().findFragmentByTag("start_date_picker");
		if (shownPicker != null) {
			shownPicker.dismiss();
			showStartDateDialog(dateOfBirthButton);
		}

		// Keeps the soft keyboard closed when the screen opens, so no field grabs input until the
		// user taps it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ProgressSpinner.doneIndicator();

		final TextView directPassBtn = (TextView) findViewById(R.id.login_button_directpass);
		final TextView labelTitle = (TextView) findViewById(R.id.title_create_account_label);
		// With a stored user, the login shortcut and its title are hidden. The click handler
		// checks hasStoredUser again before starting LoginActivity.
		if(QuarotiaUtil.hasStoredUser(this)) {
			directPassBtn.setVisibility(View.GONE);
			labelTitle.setVisibility(View.GONE);
		}

		directPassBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(!QuarotiaUtil.hasStoredUser(v.getContext())) {
					Intent i = new Intent(v.getContext(), LoginActivity.class);
					i.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_USER_OPTIONS);
					startActivity(i);
				}
			}
		});
		

	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	/**
	 * Prefills the edit form from intent extras. If a birth date extra is missing, that part falls
	 * back to today's year, month or day.
	 */
	private void populateFields() {
		emailText.setText(getIntent().getStringExtra("currentEmail"));
		Log.e("current_email", emailText.getText().toString());
		firstNameKanjiText.setText(getIntent().getStringExtra("currentFirstnameKanji"));
		lastNameKanjiText.setText(getIntent().getStringExtra("currentLastnameKanji"));

		final Calendar c = Calendar.getInstance();
		startYear = getIntent().getIntExtra("currentDobYear", c.get(Calendar.YEAR));
		startMonth = getIntent().getIntExtra("currentDobMonth", c.get(Calendar.MONTH));
		startDay = getIntent().getIntExtra("currentDobDay", c.get(Calendar.DAY_OF_MONTH));

		dateInput = true;

		// Only a date other than the VAL_NO_INPUT_DOB triple is written to the button. For the
		// triple, the button keeps its placeholder label, and isNoInputBod stays true.
		if(!(startYear == VAL_NO_INPUT_DOB_Y && startMonth == VAL_NO_INPUT_DOB_M  && startDay ==  VAL_NO_INPUT_DOB_D)) {
			setDateOfBirthButton(startYear, startMonth, startDay);
		}

	}

	/**
	 * Every editor listener runs validateInput with false as the popup option when the user
	 * presses Next or Done. This refreshes the stored values and the next button image as the user
	 * moves through the form.
	 */
	private void setListeners() {
		emailText.addTextChangedListener(new EditTextBackgroundChangeListener(emailText));
		emailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int id, KeyEvent k) {
				// Returning true consumes the editor action so focus stays on the invalid field.
				// Returning false lets Android carry out the default Next or Done behaviour.
				if(isMoveNextFieldByImeEvent(id)) {
					validateInput(emailText, false);
					if(QuarotiaUtil.isEmailValid(v.getText().toString())) {

						return false;
					}
					ErrorUtils.showAlert(me,
							getString(R.string.warning_title), getString(R.string.waring_email_validation));
					return true;
				} 
				return false;
			}
		});
		passwordText.addTextChangedListener(new EditTextBackgroundChangeListener(passwordText));
		passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int id, KeyEvent k) {
				if(isMoveNextFieldByImeEvent(id)) {
					validateInput(passwordText, false);
					String password = v.getText().toString();

					// In creation mode a password accepted by isPasswordValid must also be at
					// least 6 characters. For example, "abc12" (5 characters) brings up the
					// short-password alert and keeps focus. In edit mode the length is not
					// checked.
					if(QuarotiaUtil.isPasswordValid(password)) {
						if(creationMode) {
							if(password == null || password.length() < 6) {
								ErrorUtils.showAlert(me,
										getString(R.string.warning_title), getString(R.string.warning_short_password));
								return true;
							} 
							return false;
						} else {
							return false;
						}
					}
					ErrorUtils.showAlert(me,
							getString(R.string.warning_title), getString(R.string.waring_password_validation));
					return true;

				}
				return false;
			}
		});
		passwordConfirmationText.addTextChangedListener(new EditTextBackgroundChangeListener(passwordConfirmationText));
		passwordConfirmationText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int id, KeyEvent k) {
				if(isMoveNextFieldByImeEvent(id)) {
					validateInput(passwordConfirmationText,false);
				} 
				return false;
			}
		});

		lastNameKanjiText.addTextChangedListener(new EditTextBackgroundChangeListener(lastNameKanjiText));
		lastNameKanjiText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int id, KeyEvent k) {
				if(isMoveNextFieldByImeEvent(id)) {
					validateInput(lastNameKanjiText, false);
				} 
				return false;
			}
		});

		firstNameKanjiText.addTextChangedListener(new EditTextBackgroundChangeListener(firstNameKanjiText));
		firstNameKanjiText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int id, KeyEvent k) {
				if(isMoveNextFieldByImeEvent(id)) {
					validateInput(firstNameKanjiText, false);
				} 
				return false;
			}
		});

		dateOfBirthButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				showStartDateDialog(v);
			}
		});

		findViewById(R.id.terms_of_service_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// show terms of service
				ActivityFactory.startWebView(v.getContext(), "http://www.restaurant-app.example/apps/zh_HK/terms_of_service/");

			}

		});

		findViewById(R.id.view_qa_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// show FAQ
				ActivityFactory.startWebView(v.getContext(), "http://www.restaurant-app.example/apps/zh_HK/FAQ/");
			}

		});

		// The terms checkbox exists only in creation mode. In edit mode it and its label are
		// hidden, and validateMandatoryInputWithPopup skips the agreement check.
		if(creationMode) {
			final CheckBox checkBox = (CheckBox) findViewById(R.id.create_new_account_checkbox);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton checkButton, boolean isChecked) {
					// Checking the box records the agreement and re-runs full validation to pick
					// the button image. Unchecking always shows the disabled image, because the
					// agreement check would now fail.
					if(isChecked) {
						checkBox.setButtonDrawable(R.drawable.checkbox_checked);
						isCheckboxChecked = true;
						if(creationMode) {
							if(validateInput(checkButton, false)) {
								((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_create_account_yellow);
							} else {
								((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_create_account_disabled);
							}
						} else {
							if(validateInput(checkButton, false)) {
								((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_member_change_enabled);
							} else {
								((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_member_change_disabled);
							}
						}
					} else {
						checkBox.setButtonDrawable(R.drawable.checkbox_unchecked);
						isCheckboxChecked = false;
						if(creationMode) {
							((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_create_account_disabled);
						} else {
							((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_member_change_disabled);
						}
					}

				}               
			});
		} else {
			findViewById(R.id.create_new_account_checkbox).setVisibility(View.GONE);
			findViewById(R.id.checkbox_accept).setVisibility(View.GONE);
		}


		findViewById(R.id.create_new_account_btn) .setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Validation runs here with popups enabled, and it also refreshes the String
				// fields that both branches below read, so it must come first.
				if(validateInput(v, true)) {
					if(creationMode) {
						goToConfirmationPage();
					} else {
						// In edit mode the update is sent with confirmedPassword, which
						// validateInput has just required to equal password.
						req.sendNewAccountRequest(creationMode, userId, confirmedPassword, 
								firstNameKanji, lastNameKanji, dateOfBirth, postalCode, lastNameKana, firstNameKana);
					}
				}

			}
		});

	}


	/**
	 * Passes the validated values, plus the raw year, 0-based month and day, to the confirmation
	 * screen. The keys match the ones populateFields reads.
	 */
	private void goToConfirmationPage() {

		Intent i = new Intent(this, ConfirmAccountActivity.class);
		i.putExtra(CREATION_MODE_EXTRA, creationMode);
		Log.e("dataInsidePool", "email: " + userId);
		i.putExtra("currentEmail", userId);
		i.putExtra("currentPassword", password);
		i.putExtra("currentFirstnameKanji", firstNameKanji);
		i.putExtra("currentLastnameKanji", lastNameKanji);
		i.putExtra("currentPostalCode", postalCode);
		i.putExtra("currentDob", dateOfBirth);
		i.putExtra("currentDobYear", startYear);
		i.putExtra("currentDobMonth", startMonth);
		i.putExtra("currentDobDay", startDay);
		startActivity(i);

	}

	/**
	 * True while the birth date button still shows the registration_birthdate label, meaning
	 * setDateOfBirthButton has not yet replaced it with a date.
	 */
	private boolean isNoInputBod() {
		return getText(R.string.registration_birthdate).equals(dateOfBirthButton.getText());
	}

	/**
	 * Picks the enabled or disabled next button image for the current mode.
	 */
	private void setStateChangeNextBtn(boolean isValidated) {
		if(isValidated) {
			if(creationMode) {
				((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_create_account_yellow);
			} else {
				((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_member_change_enabled);
			}
		} else {
			if(creationMode) {
				((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_create_account_disabled);
			} else {
				((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_member_change_disabled);
			}
		}
	}

	// Reads all fields, warns about the first failed check and updates the next button state.
	private boolean validateInput(View v, boolean withPopup) {

		// Taken before the fields are read, because it decides whether dateOfBirth is built or
		// left empty.
		boolean isNoInputBod = isNoInputBod();

		userId = emailText.getText().toString();
		password = passwordText.getText().toString();
		confirmedPassword = passwordConfirmationText.getText().toString();
		firstNameKanji = firstNameKanjiText.getText().toString();
		lastNameKanji = lastNameKanjiText.getText().toString();
		// Because the value is always "000", the postal code check in
		// validateMandatoryInputWithPopup always passes. The Fullwidth-Halfwidth transliteration
		// leaves these ASCII digits unchanged.
		postalCode = "000"; // fixed input
		Transliterator toHalfwidth = Transliterator.getInstance("Fullwidth-Halfwidth");
		postalCode = toHalfwidth.transliterate(postalCode);

		if(isNoInputBod) {
			dateOfBirth = "";
		} else {
			// Pads the month and day to two digits. For example, startMonth 2 and startDay 7 give
			// "03" and "07", so year Y becomes "Y-03-07".
			String month = ""+(startMonth+1); // month is 0-based
			if(month.length() < 2) {
				month = "0"+month;
			}
			String day = ""+startDay;
			if(day.length() < 2) {
				day = "0" + day;
			}
			dateOfBirth = startYear + "-" + month + "-" + day;
		}

		boolean isValidated = false;
		int validationStatus = validateMandatoryInputWithPopup();
		// Only the first failed mandatory check is reported. The other checks are not shown until
		// that one passes.
		if(validationStatus != FIELD_DEFAULT) {
			switch(validationStatus) {
			case FIELD_EMAIL:
				ErrorUtils.showAlertWithOption(me,
						getString(R.string.warning_title), getString(R.string.application_warning_email_is_blank), withPopup);
				break;
			case FIELD_PASSWORD:
				ErrorUtils.showAlertWithOption(me,
						getString(R.string.warning_title), getString(R.string.application_warning_pass_is_blank), withPopup);
				break;
			case FIELD_CONFIRM_PASSWORD:
				ErrorUtils.showAlertWithOption(me,
						getString(R.string.warning_title), getString(R.string.application_warning_confirm_pass_is_blank), withPopup);
				break;
			case FIELD_LAST_NAME_KANJI:
				ErrorUtils.showAlertWithOption(me,
						getString(R.string.warning_title), getString(R.string.application_warning_last_kanji_name_is_blank), withPopup);
				break;
			case FIELD_FIRST_NAME_KANJI:
				ErrorUtils.showAlertWithOption(me,
						getString(R.string.warning_title), getString(R.string.application_warning_first_kanji_name_is_blank), withPopup);
				break;
			case FIELD_POSTAL_CODE:
				ErrorUtils.showAlertWithOption(me,
						getString(R.string.warning_title), getString(R.string.application_warning_postal_code_is_blank), withPopup);
				break;
			case FIELD_DATE_OF_BIRTH:
				ErrorUtils.showAlertWithOption(me,
						getString(R.string.warning_title), getString(R.string.warning_dob_empty), withPopup);
				break;
			case FIELD_AGREE_CHECKBOX:
				ErrorUtils.showAlertWithOption(me,
						getString(R.string.warning_title), getString(R.string.application_warning_not_accepted), withPopup);
				break;
			}
			isValidated = false;
		} else { // validateMandatoryInputWithPopup passed

			// After the mandatory checks, the order is password match, then email, then password
			// rules, then creation-only length. The first failure sets the warning and stops the
			// chain.
			if(!password.equals(confirmedPassword)) {
				ErrorUtils.showAlertWithOption(me,
						getString(R.string.warning_title), getString(R.string.warning_password_confirmation), withPopup);
				isValidated = false;
			} else if(QuarotiaUtil.isEmailValid(userId)) {
				if(QuarotiaUtil.isPasswordValid(password)) {
					if(creationMode) {
						if(password == null || password.length() < 6) {
							ErrorUtils.showAlertWithOption(me,
									getString(R.string.warning_title), getString(R.string.warning_short_password), withPopup);
							isValidated = false;
						} else {
							isValidated = true;
						}
					} else {
						isValidated = true;
					}
				} else {
					ErrorUtils.showAlertWithOption(me,
							getString(R.string.warning_title), getString(R.string.waring_password_validation), withPopup);
					isValidated = false;
				}

			} else {
				ErrorUtils.showAlertWithOption(me,
						getString(R.string.warning_title), getString(R.string.waring_email_validation), withPopup);
				isValidated = false;
			}

			// The birth date format is checked only when a date was picked and every earlier check
			// passed. With no date picked, this step is skipped.
			if(!isNoInputBod && isValidated) {
				if(QuarotiaUtil.isDateOfBirthValid(dateOfBirth)) {
					isValidated = true;
				} else {
					ErrorUtils.showAlertWithOption(me,
							getString(R.string.warning_title), getString(R.string.warning_dob_validation), withPopup);
					isValidated = false;
				}
			}

		}
		// Every call repaints the next button, including the quiet calls from the editor, checkbox
		// and date listeners.
		setStateChangeNextBtn(isValidated);
		return isValidated;
	}

	/**
	 * Returns true only when the email, both names, the birth date and the postal code are
	 * non-blank, plus the password in creation mode. Any blank value forces false, and each "&=
	 * true" keeps the earlier result.
	 */
	private boolean validateMandatoryInput() {

		boolean isValidated = false;

		if(userId != null && userId.trim().length() != 0) {
			isValidated = true;
		} else {
			isValidated = false;
		}
		if(creationMode) {
			if(password == null || password.trim().length() == 0) {
				isValidated = false;
			} else {
				isValidated &= true; 
			}
		}

		if(firstNameKanji == null || firstNameKanji.trim().length() == 0) {
			isValidated = false;
		} else {
			isValidated &= true; 
		}

		if(lastNameKanji == null || lastNameKanji.trim().length() == 0) {
			isValidated = false;
		} else {
			isValidated &= true; 
		}

		if(dateOfBirth == null || dateOfBirth.trim().length() == 0) {
			isValidated = false;
		} else {
			isValidated &= true; 
		}

		if(postalCode == null || postalCode.trim().length() == 0) {
			isValidated = false;
		} else {
			isValidated &= true; 
		}


		return isValidated;
	}

	/**
	 * Returns the code of the first blank field, or FIELD_DEFAULT when none is blank. A value made
	 * only of spaces counts as blank because of trim. The password, confirmation and agreement
	 * checks apply only in creation mode.
	 */
	private int validateMandatoryInputWithPopup() {

		if(userId == null || userId.trim().length() == 0) {
			return FIELD_EMAIL;
		} 
		if(creationMode) {
			if(password == null || password.trim().length() == 0) {
				return FIELD_PASSWORD;
			}

			if(confirmedPassword == null || confirmedPassword.trim().length() == 0) {
				return FIELD_CONFIRM_PASSWORD;
			}
		}

		if(lastNameKanji == null || lastNameKanji.trim().length() == 0) {
			return FIELD_LAST_NAME_KANJI;
		}

		if(firstNameKanji == null || firstNameKanji.trim().length() == 0) {
			return FIELD_FIRST_NAME_KANJI;
		}

		if(postalCode == null || postalCode.trim().length() == 0) {
			return FIELD_POSTAL_CODE;
		}

		if(creationMode) {
			if(isCheckboxChecked == false) {
				return FIELD_AGREE_CHECKBOX;
			}
		}

		return FIELD_DEFAULT; // all validation passed

	}


	/**
	 * Opens the picker at the current start fields. The tag must match the one onCreate looks up
	 * to replace a picker left open when the screen is recreated.
	 */
	private void showStartDateDialog(View v) {
		StartDatePicker startDate = new StartDatePicker().setArg(startYear, startMonth, startDay, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker datePicker, int yearLocal, int monthOfYear, int dayOfMonth) {
				// Stores the picked date before setDateOfBirthButton, which formats the start
				// fields rather than its arguments.
				startYear = yearLocal;
				startMonth = monthOfYear; // month is 0-based already
				startDay = dayOfMonth;

				dateInput = true;
				setDateOfBirthButton(yearLocal, monthOfYear, dayOfMonth);
			}
		});

		startDate.show(getFragmentManager(), "start_date_picker");
	}


	/**
	 * Formats the stored start fields as a long date in the device locale and shows it on the
	 * button. It then re-runs validation to choose the next button image.
	 */
	private void setDateOfBirthButton (int yearLocalButton, int monthLocal, int dayLocal) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, startYear);
		cal.set(Calendar.MONTH, startMonth); // 0-based
		cal.set(Calendar.DAY_OF_MONTH, startDay);
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		String date = df.format(cal.getTime());
		dateOfBirthButton.setText(date);
		dateOfBirthButton.setBackgroundResource(R.drawable.text_input_border_white);

		// refresh next button state
		boolean isNoInputBod = getText(R.string.registration_birthdate).equals(dateOfBirthButton.getText());

		if(creationMode) {
			// In creation mode, a button still showing the placeholder also counts as invalid,
			// alongside the validateInput result.
			if(isNoInputBod || !validateInput(dateOfBirthButton, false)) {
				((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_create_account_disabled);
			} else {
				((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_create_account_yellow);
			}
		} else {
			if(!validateInput(dateOfBirthButton, false)) {
				((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_member_change_disabled);
			} else {
				((ImageView)findViewById(R.id.create_new_account_btn)).setImageResource(R.drawable.btn_member_change_enabled);
			}
		}


	}

	/**
	 * Treats both Next and Done from the soft keyboard as leaving the field.
	 */
	private boolean isMoveNextFieldByImeEvent(int id) {
		return id == EditorInfo.IME_ACTION_NEXT || id == EditorInfo.IME_ACTION_DONE;
	}

	/**
	 * setArg must be called before show, because onCreateDialog reads the fields it sets. One
	 * that the system recreates has no listener; the screen replaces it in onCreate.
	 */
	public static class StartDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		/**
		 * Initial values for the picker, with the month 0-based as DatePickerDialog expects.
		 */
		int year;
		int monthOfYear;
		int dayOfMonth;
		DatePickerDialog.OnDateSetListener dateSetListener;

		public StartDatePicker setArg(int y, int m, int d, DatePickerDialog.OnDateSetListener listener) {
			year = y;
			monthOfYear = m;
			dayOfMonth = d;	 
			dateSetListener = listener; 
			return this;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Passes this fragment as the listener, so each pick reaches onDateSet below. The
			// spinner settings that follow hide the calendar view.
			DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Dialog_MinWidth, this, year, monthOfYear, dayOfMonth);

			datePickerDialog.getDatePicker().setCalendarViewShown(false);
			datePickerDialog.getDatePicker().setSpinnersShown(true);
			return datePickerDialog;
		} 

		@Override
		public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
			// Forwards the pick to the listener given to setArg, which updates the activity's
			// start fields and button.
			dateSetListener.onDateSet(datePicker, year, monthOfYear, dayOfMonth);
		}
	}

}
