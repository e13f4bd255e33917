/*
 * Shows a sign-up form for first name, last name, phone and email, and tints the title bar with
 * the configured home colour. The opt-in toggles' wrapper is shown only when the launching
 * intent's isNationBuilder extra is true. Submit runs validateData, which shows an error dialog
 * and stops unless every field is filled and the email matches a pattern. A valid form then either
 * goes as a plain-text summary from getTextData to an email chooser, or starts SubmitNBTask. That
 * task PUTs the JSON from getDataObjectJSON to the configured people push URL, POSTs an
 * android_app tagging for the returned person id, and reports the outcome in a dialog.
 */
package com.norsanix.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.beans.PeopleBean;
import com.norsanix.beans.PeopleHolderBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.Utils;
import com.norsanix.restclient.RequestMethod;
import com.norsanix.restclient.RestClient;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FormConstituentActivity extends Activity {

	EditText firstName;
	EditText lastName;
	EditText phone;
	EditText email;

	ToggleButton smsOpt;
	ToggleButton emailOpt;
	boolean isNationBuilder;

	LinearLayout nbFunctionsWrapper;
	private int customColor = Color.BLACK;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_constituent);

		try {
			// Any exception while reading the configured home info or its colour leaves the title
			// bar black.
			customColor = AppProperties.getHomeInfo(this).getColorInt();
	    } catch(Exception e){
	    	customColor = Color.BLACK;
	    }

		lltitle = (LinearLayout) findViewById(R.id.lltitle);
		lltitle.setBackgroundColor(customColor);


		// The launching intent must carry extras; an absent isNationBuilder key reads as false,
		// which picks the email path and hides nbFunctionsWrapper.
		isNationBuilder = this.getIntent().getExtras().getBoolean("isNationBuilder");
		String pageTitle = this.getIntent().getExtras().getString("pageTitle");
		TextView tvTitle = (TextView)findViewById(R.id.textView1);
		tvTitle.setText(pageTitle);
		
		firstName = (EditText)findViewById(R.id.firstName);
		lastName = (EditText)findViewById(R.id.lastName);
		phone = (EditText)findViewById(R.id.phone);
		email = (EditText)findViewById(R.id.email);
		emailOpt = (ToggleButton)findViewById(R.id.emailOpt);
		smsOpt = (ToggleButton)findViewById(R.id.smsOpt);
		nbFunctionsWrapper = (LinearLayout)findViewById(R.id.nbFunctionsWrapper);
		
		if(isNationBuilder){
			nbFunctionsWrapper.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			nbFunctionsWrapper.setVisibility(LinearLayout.GONE);
		}

		Button submit = (Button)findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Nothing is sent unless validation passes; on failure validateData has already
				// shown its own dialog.
				if(validateData()){

					if(isNationBuilder){
						new SubmitNBTask().execute();
					}
					else {
						submitNonNationBuilder();
					}

				}

			}
		});

	}
	
	private boolean validateData(){
	
	    final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

		// Each failed check appends a "\n - Field" line, so an empty string at the end means the
		// form is valid.
		String validationErrors = "";
		
		if(AppProperties.isNull(firstName.getText().toString())){
 			validationErrors +=  "\n - First Name";
		}
		if(AppProperties.isNull(lastName.getText().toString())){
 			validationErrors +=  "\n - Last Name";
		}
		if(AppProperties.isNull(phone.getText().toString())){
 			validationErrors +=  "\n - Phone";
		}
		// Format is checked only when the email is non-empty, so a blank email reports just Email
		// and not also Invalid Email Address.
		if(AppProperties.isNull(email.getText().toString())){
 			validationErrors +=  "\n - Email";
		}
		else if(!EMAIL_ADDRESS_PATTERN.matcher(email.getText().toString()).matches()){
 			validationErrors +=  "\n - Invalid Email Address";
		}
		
		if(!AppProperties.isNull(validationErrors)){
			// For example, a missing last name and the email jo@mail give the header, a blank
			// line, " - Last Name", " - Invalid Email Address", then the closing request.
			validationErrors = "You failed to correctly fill in your:\n"+validationErrors+"\n\nPlease re-enter and submit again!";
			
		    AlertDialog ad = (new AlertDialog.Builder(this)).create(); 
		    ad.setTitle("Validation Errors");
		    ad.setMessage(validationErrors);
		    // The listener does nothing; pressing OK only dismisses the dialog and leaves the form
		    // for correction.
		    ad.setButton("OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
				}
		    });
		    ad.show();	
			
			return false;
		}
		else {
			return true;
		}
	}

	private void submitNonNationBuilder(){

	    // The subject reads "Sign Me Up: <app name> - Android"; recipients come from
	    // AppProperties.getApiEmails and the body from getTextData.
	    String SUBJECT = "Sign Me Up: "+AppProperties.getAppName(this) + " - Android";

	    final Intent emailIntent = new Intent(
	            android.content.Intent.ACTION_SEND_MULTIPLE);

	    emailIntent.setType("plain/text");
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, AppProperties.getApiEmails(this));
	    emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] { "" });
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, SUBJECT);
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
	    		getTextData() );

        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    
	    // The user picks a mail app in the chooser, and the message is sent from there, not by
	    // this activity.
	    startActivity(Intent.createChooser(emailIntent, "Sending Mail"));

	}
	
	public String getTextData(){
		
		// Fields are copied as typed and each toggle becomes Yes or No, e.g. email on and SMS off
		// ends with "Send Me Email Updates: Yes" then "Send Me SMS Updates: No".
		return "Sign Me Up For Updates\nFirst Name: "+firstName.getText().toString()+"\n" +
				"Last Name: "+lastName.getText().toString()+"\n" +
				"Phone: "+phone.getText().toString()+"\n" +
				"Email: "+email.getText().toString()+"\n" +
				"Send Me Email Updates: "+(emailOpt.isChecked()?"Yes":"No")+"\n" +
				"Send Me SMS Updates: "+(smsOpt.isChecked()?"Yes":"No");

	}
	
	/**
	 * The comparison only decides whether to copy the text, so the result is the typed text, or ""
	 * when the field is empty.
	 */
	String dataOf(EditText et){
		String data = "";
		if(!et.getText().toString().equalsIgnoreCase(data))data = et.getText().toString();
		return data;
	}

	/**
	 * Blanks four contact keys in the AccidentData preferences that FormVolunteerActivity also
	 * reads and writes, leaving personal_zip as it is; apply stores the change asynchronously.
	 */
	public void DiscardData(){
		
		SharedPreferences pref = getSharedPreferences("AccidentData", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		
		edit.putString("personal_name",""); //firstName
		edit.putString("personal_name_last",""); //lastName
		edit.putString("personal_phone",""); //phone
		edit.putString("personal_email",""); //email
		
		edit.apply();
	}

	private File getDir() {

		File sdDir = Environment.getExternalStorageDirectory();
		return new File(sdDir, "Attachment");
	}

	private static final int BUFFER = 2048;

	private LinearLayout lltitle;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
	
	/**
	 * Builds an object like {"person": {"email": ..., "first_name": ..., "last_name": ...,
	 * "mobile": <phone field>, "support_level": 1, "email_opt_in": true, "mobile_opt_in": false}};
	 * if a put throws before person is attached, the result is just {}.
	 */
	public String getDataObjectJSON(){

		JSONObject topObj = new JSONObject();
		try {
			
			JSONObject personObj = new JSONObject();
			
			personObj.put("email", dataOf(email));
			personObj.put("first_name", dataOf(firstName));
			personObj.put("last_name", dataOf(lastName));
			personObj.put("mobile", dataOf(phone));
			personObj.put("support_level", 1);

			personObj.put("email_opt_in", emailOpt.isChecked());
			personObj.put("mobile_opt_in", smsOpt.isChecked());
			
			topObj.put("person", personObj);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return topObj.toString();
	}
	
	/**
	 * Runs the two-step registration off the UI thread; error stays 1 unless the full success path
	 * clears it, so any early exit counts as failure.
	 */
	public class SubmitNBTask extends AsyncTask<String, Void, Void> {
	    
	    int error = 1;
	    
	    ProgressDialog pd;
	    String errorMessage = "";

	    protected void onPreExecute(){
	        // Indeterminate and not cancelable, so the user stays on the form until onPostExecute
	        // dismisses it.
	        pd = ProgressDialog.show(FormConstituentActivity.this, "", "Submitting...", true, false);
			error = 1;
	        super.onPreExecute();
	    }

	    @Override
	    protected Void doInBackground(String... args) {
			try {
				HomeInfoBean info =  AppProperties.getHomeInfo(FormConstituentActivity.this);

				// The access token goes as a query parameter; the tagging URL below is built from
				// the same home info.
				String urlString =  info.getNb_api_url() + "/api/v1/people/push?access_token=" + info.getNb_token();
				
				RestClient client = new RestClient(urlString);

				client.addHeader("Accept", "application/json");
				client.addHeader("Content-Type", "application/json");
				client.setJSONString(getDataObjectJSON());
				client.execute(RequestMethod.PUT);
				
				errorMessage = client.getErrorMessage();
				String responseText = client.getResponse();
				
				// The push counts as accepted only when RestClient reports OK, ignoring case, and
				// returns a non-empty body containing the text person.
				if("OK".equalsIgnoreCase(errorMessage) && !AppProperties.isNull(responseText)){
					
					if(responseText.contains("person")){
						
						GsonBuilder gsonb = new GsonBuilder();
					    Gson gson = gsonb.create();

					    // The id from this parsed person is needed for the taggings URL; a null
					    // person throws, and the catch sets error to 1.
					    PeopleHolderBean pb = gson.fromJson(responseText, PeopleHolderBean.class);

					    PeopleBean person = pb.getPerson();
					    
					    //Now we add the tags person...
					    urlString =  info.getNb_api_url() + "/api/v1/people/"+person.getId()+"/taggings?access_token=" + info.getNb_token();
					    
					    RestClient client1 = new RestClient(urlString);
					    
					    client1.addHeader("Accept", "application/json");
					    client1.addHeader("Content-Type", "application/json");
					    client1.setJSONString("{ \"tagging\": { \"tag\": \"android_app\" } }");
					    
					    client1.execute(RequestMethod.POST);
						
					    errorMessage = client1.getErrorMessage();
					    responseText = client1.getResponse();
					    
						// Success also needs the tagging request to report OK with a non-empty
						// body, so a person pushed without the tag still shows the error dialog.
						if("OK".equalsIgnoreCase(errorMessage) && !AppProperties.isNull(responseText)){
							error = 0;
						}
						else {
							error = 1;
						}
					}
					else {
						error = 1;
					}
					
				}
				else {
					error = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = 1;
			}

	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	// AsyncTask calls this on the UI thread after doInBackground has finished, so error
	    	// holds the background result here.
	    	pd.dismiss();
		    runOnUiThread(new Runnable() {
		        public void run() {
		        	
					if(error == 1){
						Utils.openErrorDialogWithTitle(FormConstituentActivity.this, "Registration Error", "There was an error registering you. Please try again later.", "Close");
					}
					else {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(FormConstituentActivity.this);
						// The success dialog cannot be cancelled, so Close, which finishes the
						// activity, is the only way out.
						builder.setMessage("Thank you for registering and supporting us.")
						       .setCancelable(false)
						       .setTitle("Registration Success!")
						       .setPositiveButton("  Close  ", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   finish();
						           }
						       });

						AlertDialog alert = builder.create();
						alert.setCancelable(false);
						alert.show();
						
					}
		        }
		    });
	        super.onPostExecute(result);
	    }
	}

}
