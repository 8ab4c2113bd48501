/*
 * Screen for editing parental controls: seven tickable rows, one for a browse section and six for
 * ratings, plus a password that can be set, changed or removed. Each row's ticked state lives as a
 * Boolean tag on its image view, and save reads those tags. onCreate binds the views and passes
 * the stored control string to enableShow, which sets every tag and the password controls. The
 * toolbar save action goes through onSave, which asks for the password first when protection is
 * on. Each DataAccess write runs on a new Thread and posts its result through the inherited
 * handler, where the views are updated.
 */
package com.zenretor.mediacase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenretor.mediacase.base.ActionBarActivityBase;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;

/**
 * Activity whose checkbox state is kept only in view tags, never in separate fields.
 */
public class ActivityParentalControl extends ActionBarActivityBase {
	
	private Toolbar toolbar = null;
	/**
	 * Its tag, "set" or "change", decides which dialog the password button opens.
	 */
	private TextView txtPassword = null;
	private TextView txtRemovePassword = null;
	private View ivPasswordClicker = null;
	private View ivRemovePasswordClicker = null;
	/**
	 * Row that opens the remove-password dialog; shown only while protection is on.
	 */
	private View rlRemovePassword = null;
	
	private View txtShow = null;
	private View rlShow = null;
	/**
	 * Each tag holds a Boolean ticked flag that the click listeners, enableShow and save read and
	 * write.
	 */
	private ImageView ivCheckBrowseSection = null, ivCheckNR = null, ivCheckG = null, ivCheckPG = null, ivCheckPG13 = null, ivCheckR = null, ivCheckNC17 = null; 
	/**
	 * Clickable rows; tapping one flips the tick on the matching image view.
	 */
	private View rlBrowseSection = null, rlCheckNR = null, rlCheckG = null, rlCheckPG = null, rlCheckPG13 = null, rlCheckR = null, rlCheckNC17 = null;  
	
	/**
	 * Nothing is restored, because onCreate rebuilds the ticks and password state from DataAccess.
	 */
	@Override
	protected void onRestoreState(Bundle instanceState) {
	}
	
	/**
	 * Nothing is saved; ticks changed but not yet saved are not kept here.
	 */
	@Override
	protected void onSaveState(Bundle outState) {
	}

	@Override
	protected void onCreate() {
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The null check skips action bar setup when the layout has no toolbar.
		if(toolbar!=null)
		{
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.generic_parentalcontrol);
		}
		
		txtShow = findViewById(R.id.txtShow);
		rlShow = findViewById(R.id.rlShow);
		ivCheckBrowseSection = (ImageView) findViewById(R.id.ivCheckBrowseSection);
		rlBrowseSection = findViewById(R.id.rlBrowseSection);
		ivCheckNR = (ImageView) findViewById(R.id.ivCheckNotRated);
		rlCheckNR = findViewById(R.id.rlNotRated);
		ivCheckG = (ImageView) findViewById(R.id.ivCheckShowG);
		rlCheckG = findViewById(R.id.rlShowG);
		ivCheckPG = (ImageView) findViewById(R.id.ivCheckShowPG);
		rlCheckPG = findViewById(R.id.rlShowPG);
		ivCheckPG13 = (ImageView) findViewById(R.id.ivCheckShowPG13);
		rlCheckPG13 = findViewById(R.id.rlShowPG13);
		ivCheckR = (ImageView) findViewById(R.id.ivCheckShowR);
		rlCheckR = findViewById(R.id.rlShowR);
		ivCheckNC17 = (ImageView) findViewById(R.id.ivCheckShowNC17);
		rlCheckNC17 = findViewById(R.id.rlShowNC17);

		// Each row gets a ripple and a listener that flips its own tick. The Boolean cast needs
		// enableShow to have set the tag first, or unboxing a null tag would throw.
		Configuration.setRippleEffectonClick(rlBrowseSection, this);
		rlBrowseSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inverts the flag and swaps the drawable so the tag and the image stay in step.
				if((Boolean)ivCheckBrowseSection.getTag())
				{
					ivCheckBrowseSection.setTag(false);
					ivCheckBrowseSection.setImageResource(R.drawable.tickunchecked);
				}
				else
				{
					ivCheckBrowseSection.setTag(true);
					ivCheckBrowseSection.setImageResource(R.drawable.tickchecked);
				}
			}
		});
		
		// Not-rated row; same flip pattern as the browse-section row.
		Configuration.setRippleEffectonClick(rlCheckNR, this);
		rlCheckNR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((Boolean)ivCheckNR.getTag())
				{
					ivCheckNR.setTag(false);
					ivCheckNR.setImageResource(R.drawable.tickunchecked);
				}
				else
				{
					ivCheckNR.setTag(true);
					ivCheckNR.setImageResource(R.drawable.tickchecked);
				}
			}
		});		
		
		// G row; same flip pattern.
		Configuration.setRippleEffectonClick(rlCheckG, this);
		rlCheckG.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((Boolean)ivCheckG.getTag())
				{
					ivCheckG.setTag(false);
					ivCheckG.setImageResource(R.drawable.tickunchecked);
				}
				else
				{
					ivCheckG.setTag(true);
					ivCheckG.setImageResource(R.drawable.tickchecked);
				}				
			}
		});
		
		// PG row; same flip pattern.
		Configuration.setRippleEffectonClick(rlCheckPG, this);
		rlCheckPG.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((Boolean)ivCheckPG.getTag())
				{
					ivCheckPG.setTag(false);
					ivCheckPG.setImageResource(R.drawable.tickunchecked);
				}
				else
				{
					ivCheckPG.setTag(true);
					ivCheckPG.setImageResource(R.drawable.tickchecked);
				}				
			}
		});
		
		// PG-13 row; same flip pattern.
		Configuration.setRippleEffectonClick(rlCheckPG13, this);
		rlCheckPG13.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((Boolean)ivCheckPG13.getTag())
				{
					ivCheckPG13.setTag(false);
					ivCheckPG13.setImageResource(R.drawable.tickunchecked);
				}
				else
				{
					ivCheckPG13.setTag(true);
					ivCheckPG13.setImageResource(R.drawable.tickchecked);
				}				
			}
		});
		
		// R row; same flip pattern.
		Configuration.setRippleEffectonClick(rlCheckR, this);
		rlCheckR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((Boolean)ivCheckR.getTag())
				{
					ivCheckR.setTag(false);
					ivCheckR.setImageResource(R.drawable.tickunchecked);
				}
				else
				{
					ivCheckR.setTag(true);
					ivCheckR.setImageResource(R.drawable.tickchecked);
				}				
			}
		});
		
		// NC-17 row; its tick stands for the combined ",NC-17,,A," token used by save and
		// enableShow.
		Configuration.setRippleEffectonClick(rlCheckNC17, this);
		rlCheckNC17.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((Boolean)ivCheckNC17.getTag())
				{
					ivCheckNC17.setTag(false);
					ivCheckNC17.setImageResource(R.drawable.tickunchecked);
				}
				else
				{
					ivCheckNC17.setTag(true);
					ivCheckNC17.setImageResource(R.drawable.tickchecked);
				}				
			}
		});			
		
		
		rlRemovePassword = findViewById(R.id.rlRemovePassword);
		ivPasswordClicker = findViewById(R.id.ivPasswordClicker);
		ivRemovePasswordClicker = findViewById(R.id.ivRemovePasswordClicker);

		// Opens the set dialog when the tag is exactly "set"; any other tag opens the change
		// dialog.
		Configuration.setRippleEffectonClick(ivPasswordClicker, this);
		ivPasswordClicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(((String)(txtPassword.getTag())).compareTo("set")==0)
					onSetPassword();
				else
					onChangePassword();
			}
		});

		// The remove button always opens the remove dialog; its row is hidden when there is no
		// password.
		Configuration.setRippleEffectonClick(ivRemovePasswordClicker, this);
		ivRemovePasswordClicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRemovePassword();
			}
		});
		
		txtRemovePassword = (TextView) findViewById(R.id.txtRemovePassword);
		txtPassword = (TextView) findViewById(R.id.txtPassword);
		txtPassword.setText(R.string.parentalcontrol_setpassword);
		// enableShow, called just below, replaces this tag with "set" or "change", the values the
		// password button's listener tests.
		txtPassword.setTag("setpassword");
		
		// The stored control string decides the initial ticks; null is treated like "ALL".
		String parental = DataAccess.getInstance().getParentalControl();
		enableShow(parental); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu supplies the save action handled below.
		getMenuInflater().inflate(R.menu.parentalcontrol, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		int id = item.getItemId();
		// Up finishes without saving, so changed ticks are dropped.
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.action_save) {
			onSave();
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_parentalcontrol;
	}
	
	/**
	 * Applies the stored control string to the screen: null or "ALL" ticks every row, "NONE"
	 * clears every row, and any other value ticks each row whose token appears in it. It also sets
	 * the password button to "set" or "change" according to isParentalProtected.
	 */
	private void enableShow(String controls)
	{
		// Assumes protection first; the branch below switches back to "set" when there is no
		// password.
		txtPassword.setText(R.string.parentalcontrol_changepassword);
		txtPassword.setTag("change");
		txtShow.setVisibility(View.VISIBLE);
		rlShow.setVisibility(View.VISIBLE);
		
		if(!DataAccess.getInstance().isParentalProtected())
		{
			rlRemovePassword.setVisibility(View.GONE);
			txtRemovePassword.setVisibility(View.GONE);
			txtPassword.setText(R.string.parentalcontrol_setpassword);
			txtPassword.setTag("set");
		}
		else
		{
			rlRemovePassword.setVisibility(View.VISIBLE);
			txtRemovePassword.setVisibility(View.VISIBLE);
		}
				
		// Only a non-null string other than "ALL" reaches the token checks; the else branch ticks
		// everything.
		if(controls!=null && controls.compareTo("ALL")!=0)
		{
			if(controls.compareTo("NONE")==0)
			{
				ivCheckBrowseSection.setTag(false);
				ivCheckBrowseSection.setImageResource(R.drawable.tickunchecked);
				ivCheckNR.setTag(false);
				ivCheckNR.setImageResource(R.drawable.tickunchecked);
				ivCheckG.setTag(false);
				ivCheckG.setImageResource(R.drawable.tickunchecked);
				ivCheckPG.setTag(false);
				ivCheckPG.setImageResource(R.drawable.tickunchecked);
				ivCheckPG13.setTag(false);
				ivCheckPG13.setImageResource(R.drawable.tickunchecked);
				ivCheckR.setTag(false);
				ivCheckR.setImageResource(R.drawable.tickunchecked);
				ivCheckNC17.setTag(false);
				ivCheckNC17.setImageResource(R.drawable.tickunchecked);
			}
			else
			{
				// Tokens are searched with their surrounding commas, so ",PG-13," does not match
				// ",PG," because a hyphen follows PG. Example: ",G,,PG," ticks only G and PG.
				if(controls.contains(",OTHERS,"))
				{
					ivCheckBrowseSection.setTag(true);
					ivCheckBrowseSection.setImageResource(R.drawable.tickchecked);
				}
				else
				{
					ivCheckBrowseSection.setTag(false);
					ivCheckBrowseSection.setImageResource(R.drawable.tickunchecked);
				}

				if(controls.contains(",NR,"))
				{
					ivCheckNR.setTag(true);
					ivCheckNR.setImageResource(R.drawable.tickchecked);
				}
				else
				{
					ivCheckNR.setTag(false);
					ivCheckNR.setImageResource(R.drawable.tickunchecked);
				}
				if(controls.contains(",G,"))
				{
					ivCheckG.setTag(true);
					ivCheckG.setImageResource(R.drawable.tickchecked);
				}
				else
				{
					ivCheckG.setTag(false);
					ivCheckG.setImageResource(R.drawable.tickunchecked);
				}
				if(controls.contains(",PG,"))
				{
					ivCheckPG.setTag(true);
					ivCheckPG.setImageResource(R.drawable.tickchecked);
				}
				else
				{
					ivCheckPG.setTag(false);
					ivCheckPG.setImageResource(R.drawable.tickunchecked);
				}
				if(controls.contains(",PG-13,"))
				{
					ivCheckPG13.setTag(true);
					ivCheckPG13.setImageResource(R.drawable.tickchecked);
				}
				else
				{
					ivCheckPG13.setTag(false);
					ivCheckPG13.setImageResource(R.drawable.tickunchecked);
				}
				if(controls.contains(",R,"))
				{
					ivCheckR.setTag(true);
					ivCheckR.setImageResource(R.drawable.tickchecked);
				}
				else
				{
					ivCheckR.setTag(false);
					ivCheckR.setImageResource(R.drawable.tickunchecked);
				}
				// The NC-17 tick needs the whole pair ",NC-17,,A," in that order, exactly as save
				// writes it; ",NC-17," on its own leaves it unticked.
				if(controls.contains(",NC-17,,A,"))
				{
					ivCheckNC17.setTag(true);
					ivCheckNC17.setImageResource(R.drawable.tickchecked);
				}
				else
				{
					ivCheckNC17.setTag(false);
					ivCheckNC17.setImageResource(R.drawable.tickunchecked);
				}
			}
		}
		else 
		{
			ivCheckBrowseSection.setTag(true);
			ivCheckBrowseSection.setImageResource(R.drawable.tickchecked);
			ivCheckNR.setTag(true);
			ivCheckNR.setImageResource(R.drawable.tickchecked);
			ivCheckG.setTag(true);
			ivCheckG.setImageResource(R.drawable.tickchecked);
			ivCheckPG.setTag(true);
			ivCheckPG.setImageResource(R.drawable.tickchecked);
			ivCheckPG13.setTag(true);
			ivCheckPG13.setImageResource(R.drawable.tickchecked);
			ivCheckR.setTag(true);
			ivCheckR.setImageResource(R.drawable.tickchecked);
			ivCheckNC17.setTag(true);
			ivCheckNC17.setImageResource(R.drawable.tickchecked);
		}
	}
	
	/**
	 * With a password set, the user must type it before saving; otherwise save is called with a
	 * null password.
	 */
	private void  onSave()
	{
		if(DataAccess.getInstance().isParentalProtected())
			displaySaveDialog();
		else 
			save(null);
	}

	/**
	 * One-field dialog asking for the current password before saving; the other two fields are
	 * hidden.
	 */
	private void displaySaveDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rlDialog = inflater.inflate(R.layout.dialog_parentalcontrol, null);
		final EditText edtPassword = (EditText) rlDialog.findViewById(R.id.edtOne);
		rlDialog.findViewById(R.id.edtTwo).setVisibility(View.GONE);
		rlDialog.findViewById(R.id.edtThree).setVisibility(View.GONE);
		alert.setView(rlDialog);

		// The keyboard is shown for the password field, and every exit path below hides it again.
		Configuration.showSoftKeyboard(this, edtPassword);
		
		// OK passes the typed text to save with no local check, empty text included.
		alert.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Configuration.hideSoftKeyboard(edtPassword);
				String pwd = edtPassword.getText().toString();
				save(pwd);
			}
		});

		alert.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Configuration.hideSoftKeyboard(edtPassword);
			}
		});

		// show returns the dialog so the Done key handler below can dismiss it; that key does not
		// close the dialog by itself.
		final AlertDialog d = alert.show();
		edtPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);		
		// Pressing Done takes the same path as OK but closes the dialog first; returning false
		// leaves the key event to the default handling.
		edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				Configuration.hideSoftKeyboard(edtPassword);
				String pwd = edtPassword.getText().toString();
				d.dismiss();
				save(pwd);
				return false;
			}
		});

	}
	
	/**
	 * Builds the control string from the tags in a fixed order, concatenating tokens that each
	 * carry their own commas. Example: G and R ticked gives ",G,,R,". With nothing ticked it
	 * becomes "NONE"; with everything ticked it is the full token list, not "ALL".
	 */
	private void save(final String password)
	{
		String c =""; 
		if((Boolean)ivCheckBrowseSection.getTag()){ c += ",OTHERS,"; }
		if((Boolean)ivCheckNR.getTag()){ c += ",NR,"; }
		if((Boolean)ivCheckG.getTag()){ c += ",G,"; }
		if((Boolean)ivCheckPG.getTag()) { c += ",PG,"; }
		if((Boolean)ivCheckPG13.getTag()){ c += ",PG-13,"; }
		if((Boolean)ivCheckR.getTag()){ c += ",R,"; }
		if((Boolean)ivCheckNC17.getTag()){ c += ",NC-17,,A,"; }
		// An empty string becomes "NONE", the value enableShow reads back as all unticked.
		if(c.length()==0){ c="NONE"; }
		// The final copy lets the background Runnable capture the result.
		final String controls = c;
		
		// The DataAccess write runs on a new thread, and its result is posted back through handler
		// before any views are touched.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The password may be null when protection is off; DataAccess gets both values as
				// they are.
				final boolean ret = DataAccess.getInstance().saveParentalControl(password, controls);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (ret) {
							// On success the caller gets RESULT_OK with a "refresh" flag and the
							// screen closes; on failure it stays open with a generic error.
							Intent data = new Intent();
							data.putExtra("refresh", true);
							setResult(RESULT_OK, data);
							finish();
						}
						else
							displayErrorMessage(R.string.err_generic);
					}
				});

			}
		}).start();
	}
	

	/**
	 * Opens the dialog for a new password when none is set yet.
	 */
	private void onSetPassword()
	{
		displaySetPasswordDialog();
	}
	
	/**
	 * Asks for a new password twice, in the first and third fields with the second hidden, and
	 * checks them before storing.
	 */
	private void displaySetPasswordDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("Choose a password (3 to 10 characters)");

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rlDialog = inflater.inflate(R.layout.dialog_parentalcontrol, null);
		final EditText edtPassword = (EditText) rlDialog.findViewById(R.id.edtOne);
		final EditText edtConfirmPassword = (EditText) rlDialog.findViewById(R.id.edtThree);
		rlDialog.findViewById(R.id.edtTwo).setVisibility(View.GONE);
		alert.setView(rlDialog);

		Configuration.showSoftKeyboard(this, edtPassword);

		alert.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Configuration.hideSoftKeyboard(edtPassword);
				String pwd = edtPassword.getText().toString();
				String confirm = edtConfirmPassword.getText().toString();
				// The match check runs before the length check. Example: "ab" twice fails on
				// length, while "abc" and "abd" fail as a mismatch.
				if(pwd.compareTo(confirm)==0)
				{
					// The length must be 3 to 10 characters inclusive, matching the prompt text.
					if(pwd.length()>=3 && pwd.length()<=10)
						setPassword(pwd);
					else
						displayErrorMessage(R.string.err_password);
				}
				else
					displayErrorMessage(R.string.err_passwordsdontmatch);
			}
		});

		alert.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Configuration.hideSoftKeyboard(edtPassword);
			}
		});

		// Kept so the Done handler can dismiss the dialog itself.
		final AlertDialog d = alert.show();
		
		// Next moves focus from the first field to the confirm field; Done on the confirm field
		// runs the same checks as OK.
		edtPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		edtConfirmPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edtConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				Configuration.hideSoftKeyboard(edtPassword);
				String pwd = edtPassword.getText().toString();
				String confirm = edtConfirmPassword.getText().toString();
				d.dismiss();
				if(pwd.compareTo(confirm)==0)
				{
					if(pwd.length()>=3 && pwd.length()<=10)
						setPassword(pwd);
					else
						displayErrorMessage(R.string.err_password);
				}
				else
					displayErrorMessage(R.string.err_passwordsdontmatch);
				return false;
			}
		});

	}
	
	/**
	 * Stores the new password in the background; on success the screen shows the remove row and
	 * switches the button to change mode.
	 */
	private void setPassword(final String password)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ret = DataAccess.getInstance().setParentalProtection(password);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (ret) {
							rlRemovePassword.setVisibility(View.VISIBLE);
							txtRemovePassword.setVisibility(View.VISIBLE);
							txtPassword.setText(R.string.parentalcontrol_changepassword);
							txtPassword.setTag("change");
						}
						else
							displayErrorMessage(R.string.err_generic);
					}
				});

			}
		}).start();
	}
	
	/**
	 * Opens the dialog for changing an existing password.
	 */
	private void onChangePassword()
	{
		displayChangePasswordDialog();
	}

	/**
	 * Uses all three fields: current, new and confirmation.
	 */
	private void displayChangePasswordDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rlDialog = inflater.inflate(R.layout.dialog_parentalcontrol, null);
		final EditText edtPassword = (EditText) rlDialog.findViewById(R.id.edtOne);
		final EditText edtNewPassword = (EditText) rlDialog.findViewById(R.id.edtTwo);
		final EditText edtConfirmPassword = (EditText) rlDialog.findViewById(R.id.edtThree);
		alert.setView(rlDialog);

		Configuration.showSoftKeyboard(this, edtPassword);

		alert.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Configuration.hideSoftKeyboard(edtPassword);
				String pwd = edtPassword.getText().toString();
				String newPWD = edtNewPassword.getText().toString();
				String confirmPWD = edtConfirmPassword.getText().toString();
				// Only the new password is checked here, for match and length; the current one
				// goes to DataAccess unchecked.
				if(newPWD.compareTo(confirmPWD)==0)
				{
					if(newPWD.length()>=3 && newPWD.length()<=10)
						changePassword(pwd, newPWD);
					else
						displayErrorMessage(R.string.err_password);
				}
				else
					displayErrorMessage(R.string.err_passwordsdontmatch);
			}
		});

		alert.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Configuration.hideSoftKeyboard(edtPassword);
			}
		});
		
		// Next moves through the first two fields; Done on the third repeats the OK checks after
		// dismissing.
		final AlertDialog d = alert.show();
		edtPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);		
		edtNewPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		edtConfirmPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edtConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				Configuration.hideSoftKeyboard(edtPassword);
				String pwd = edtPassword.getText().toString();
				String newPWD = edtNewPassword.getText().toString();
				String confirmPWD = edtConfirmPassword.getText().toString();
				d.dismiss();
				if(newPWD.compareTo(confirmPWD)==0)
				{
					if(newPWD.length()>=3 && newPWD.length()<=10)
						changePassword(pwd, newPWD);
					else
						displayErrorMessage(R.string.err_password);
				}
				else
					displayErrorMessage(R.string.err_passwordsdontmatch);
				return false;
			}
		});


	}

	/**
	 * Sends the old and new password in the background. Success changes nothing on screen; only a
	 * failure shows the generic error.
	 */
	private void changePassword(final String password, final String newPassword)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ret= DataAccess.getInstance().changeParentalProtection(password, newPassword);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(!ret)
						{
							displayErrorMessage(R.string.err_generic);
						}
					}
				});

			}
		}).start();
	}
	
	/**
	 * Opens the dialog that asks for the current password before removing protection.
	 */
	private void onRemovePassword()
	{
		displayRemovePasswordDialog();
	}
	
	/**
	 * One-field dialog like the save prompt; the typed password is passed on without local checks.
	 */
	private void displayRemovePasswordDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rlDialog = inflater.inflate(R.layout.dialog_parentalcontrol, null);
		final EditText edtPassword = (EditText) rlDialog.findViewById(R.id.edtOne);
		rlDialog.findViewById(R.id.edtTwo).setVisibility(View.GONE);
		rlDialog.findViewById(R.id.edtThree).setVisibility(View.GONE);
		alert.setView(rlDialog);

		Configuration.showSoftKeyboard(this, edtPassword);
		
		alert.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Configuration.hideSoftKeyboard(edtPassword);
				String pwd = edtPassword.getText().toString();
				removePassword(pwd);
			}
		});

		alert.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Configuration.hideSoftKeyboard(edtPassword);
			}
		});

		final AlertDialog d = alert.show();
		edtPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);		
		// Done dismisses the dialog and removes the password, the same as OK.
		edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				Configuration.hideSoftKeyboard(edtPassword);
				String pwd = edtPassword.getText().toString();
				d.dismiss();
				removePassword(pwd);
				return false;
			}
		});
	}
	
	/**
	 * Removes protection in the background; on success it hides the remove row and puts the button
	 * back in set mode with tag "set".
	 */
	private void removePassword(final String password)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ret = DataAccess.getInstance().removeParentalProtection(password);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The visibility and tag changes mirror the no-password branch of
						// enableShow, so the next button press opens the set dialog.
						if (ret) {
							rlRemovePassword.setVisibility(View.GONE);
							txtRemovePassword.setVisibility(View.GONE);
							txtPassword.setText(R.string.parentalcontrol_setpassword);
							txtPassword.setTag("set");
						}
						else
							displayErrorMessage(R.string.err_generic);
					}
				});

			}
		}).start();
	}


}
