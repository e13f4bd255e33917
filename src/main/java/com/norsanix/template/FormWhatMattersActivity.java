/*
 * Shows a feedback form with first name, last name and notes fields under a header tinted in the
 * home colour, and sends the filled form as an email through a chooser. On open, the names come
 * from AppSharedPreference under "urFirstName" and "urLastName", and the notes come from the
 * "AccidentData" preferences file under "what_notes". Pressing back saves only the notes and then
 * finishes, so unsent notes reappear on the next visit. Submit runs validateData first, and
 * getTextData builds the email body only when all three fields are filled.
 */
package com.norsanix.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;

import java.io.File;

public class FormWhatMattersActivity extends Activity {

	EditText notes;
	private final static int BUFFER = 2048;
	EditText firstName, lastName;
	private static final String PACKAGE = "template";
	private int customColor = Color.BLACK;
	private static final int freq = 300000;
	private static final int dist = 1000;
	private LocationManager lm;
	private final String VIDEO_NAME = "PITemplate.3gp";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_what_matter);
		notes = (EditText) findViewById(R.id.notes);
		firstName = (EditText) findViewById(R.id.firstName);
		lastName = (EditText) findViewById(R.id.lastName);
		
		try{
			// Any exception from the home info lookup falls back to black, so the header always
			// gets a colour.
			customColor = AppProperties.getHomeInfo(this).getColorInt();
		}catch (Exception e) {
			customColor = Color.BLACK;
		}
		LinearLayout lltitle = (LinearLayout) findViewById(R.id.lltitle);
		lltitle.setBackgroundColor(customColor);
		
		// The header text comes from the "pageTitle" string extra of the starting intent.
		String pageTitle = getIntent().getExtras().getString("pageTitle");
		TextView titleView = (TextView) findViewById(R.id.textView1);
		titleView.setText(pageTitle);
		
		LoadData(); //Loading saved data from preferences.

		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (validateData()) {					
					// For example, an app name of "Demo" gives the subject "Feedback: Demo -
					// Android".
					String SUBJECT="Feedback: "+AppProperties.getAppName(FormWhatMattersActivity.this)+" - Android";
					Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					intent.setType("plain/text");
					// EXTRA_EMAIL is read as the "to" list, so the recipients are the addresses
					// from AppProperties.getApiEmails.
					intent.putExtra(android.content.Intent.EXTRA_EMAIL,AppProperties.getApiEmails(FormWhatMattersActivity.this));
					intent.putExtra(Intent.EXTRA_CC, new String[]{""});
					intent.putExtra(Intent.EXTRA_SUBJECT, SUBJECT);
					// The body is built when the button is clicked, so it reflects the field text
					// at that moment.
					intent.putExtra(android.content.Intent.EXTRA_TEXT,getTextData());
					startActivity(Intent.createChooser(intent, "Sending Mail"));

				}
			}
		});
		
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default back handling does not run as well;
		// finish() closes the screen after the notes are written.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SaveData();
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
	
	public String getTextData() {
		// For example, Ann, Lee and "Great" give "Feedback Notes", a blank line, "First Name :
		// Ann", "Last Name : Lee", "Feedback : Great", a blank line, then the dashed rule.
		String data = "Feedback Notes"+
		"\n\nFirst Name : " + firstName.getText().toString()+
		"\nLast Name : " + lastName.getText().toString()+
		"\nFeedback : " + notes.getText().toString()+
		"\n\n" + "---------------------------------------" + "\n";
	   
		return data;

	}
	
	public void LoadData(){
		
		// Names and notes are read from two different stores: the names through the shared helper,
		// and the notes through this local "AccidentData" file.
		SharedPreferences pref = this.getSharedPreferences("AccidentData",MODE_PRIVATE);
		firstName.setText(AppSharedPreference.getData(FormWhatMattersActivity.this,"urFirstName",""));
		lastName.setText(AppSharedPreference.getData(FormWhatMattersActivity.this,"urLastName",""));
		notes.setText(pref.getString("what_notes",""));		
		
	}
	
	/**
	 * Returns the field text: empty text stays "" and any other text is returned as it is.
	 */
	String dataOf(EditText et) {
		String data = "";
		if (!et.getText().toString().equalsIgnoreCase(data))
			data = et.getText().toString();

		return data;
	}

	public void SaveData(){
		
		SharedPreferences pref;
		pref = getSharedPreferences("AccidentData",MODE_PRIVATE);
		SharedPreferences.Editor eb = pref.edit();
		eb.putString("what_notes", dataOf(notes));
		// commit() writes synchronously, so the notes are stored before onKeyDown calls finish().
		eb.commit();
		
	}
	
	public void DiscardData(){
		
		SharedPreferences pref;
		pref = getSharedPreferences("AccidentData",MODE_PRIVATE);
		SharedPreferences.Editor eb = pref.edit();
		// The key is overwritten with "" rather than removed, so LoadData later shows an empty
		// notes field.
		eb.putString("what_notes", "");
		eb.commit();
		
	}

	private File getDir() {
		File sdDir = Environment.getExternalStorageDirectory();
		return new File(sdDir, "Attachment");
	}
	
	private boolean validateData() {
		boolean result = true;
		String validationErrors = "";
		
		// Each field that AppProperties.isNull judges empty adds its own line. For example, a
		// missing last name and missing feedback give "\n - Last Name\n - Feedback".
		if(AppProperties.isNull(firstName.getText().toString()))
			validationErrors = validationErrors + "\n - First Name";
		if(AppProperties.isNull(lastName.getText().toString()))
			validationErrors = validationErrors + "\n - Last Name";
		if(AppProperties.isNull(notes.getText().toString()))
			validationErrors = validationErrors + "\n - Feedback";
		
		// A non-empty error list means at least one field failed, so the send is blocked and the
		// dialog lists every failing field at once.
		if (!AppProperties.isNull(validationErrors)) {
			
			result = false;
			
			validationErrors = "You failed to correctly fill in your:\n" + validationErrors + "\n\nPlease re-enter and submit again!";
			
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Validation Errors");
			alertDialog.setMessage(validationErrors);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			
				// The OK button only closes the dialog; the false result has already been decided.
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			alertDialog.show();
			
		} 
		
		return result;
	}

}
