/*
 * Shows a form where the user enters a friend's contact details and their own, then submits it in
 * one of two ways chosen by the isNationBuilder extra. onCreate builds the form and restores the
 * user's own details from shared preferences. The submit button runs validateData, which saves
 * those details back when the form passes. In email mode the form goes out as a mail body built by
 * getTextData. In NationBuilder mode SubmitNBTask pushes the user, then the friend with the user's
 * id as recruiter, then posts a tag, all off the UI thread, using JSON from getDataObjectJSONSelf
 * and getDataObjectJSON.
 */
package com.norsanix.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.norsanix.beans.HomeInfoBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.common.Utils;
import com.norsanix.restclient.RequestMethod;
import com.norsanix.restclient.RestClient;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RecruitFriendActivity extends Activity
{
	private static final int BUFFER = 2048;
	
	EditText firstName, lastName, phone, email, addressZip;
	EditText firstNameSelf, lastNameSelf, phoneSelf, emailSelf;
	
	ToggleButton emailOpt, smsOpt, vlntrOpt;
	/**
	 * Set once from the launching intent; it decides which fields are required, whether the opt-in
	 * toggles show, and which submit path runs.
	 */
	boolean isNationBuilder;
	String pageTitle;
	TextView enterSelf;
	/**
	 * Title bar color; stays black when the home info color cannot be read.
	 */
	private int customColor = Color.BLACK;
	
	LinearLayout nbFunctionsWrapper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.form_recruit_friend);
	    
		// Any exception from loading the home info or reading its color falls back to black, so a
		// missing or bad color does not stop the screen from opening.
		try
		{
			customColor = AppProperties.getHomeInfo(this).getColorInt();
		}
		catch (Exception e)
		{
			customColor = Color.BLACK;
		}
		
		LinearLayout lltitle = (LinearLayout)findViewById(R.id.lltitle);
		lltitle.setBackgroundColor(customColor);
		
		// The launching intent must carry extras; a missing isNationBuilder key reads as false,
		// which selects the email path.
		isNationBuilder = getIntent().getExtras().getBoolean("isNationBuilder");
		pageTitle = getIntent().getExtras().getString("pageTitle");
		TextView tvTitle = (TextView)findViewById(R.id.textView1);
		tvTitle.setText(pageTitle);
		
		enterSelf = (TextView)findViewById(R.id.enterSelf);
		// Outside NationBuilder mode the user's own details are not required, so the label is
		// marked optional; validateData keeps the same rule.
		if (!isNationBuilder)
		{
			enterSelf.setText(enterSelf.getText().toString() + " (optional)");
		}
		
		firstName = (EditText)findViewById(R.id.firstName);
		lastName = (EditText)findViewById(R.id.lastName);
		phone = (EditText)findViewById(R.id.phone);
		email = (EditText)findViewById(R.id.email);
		addressZip = (EditText)findViewById(R.id.addressZip);
		firstNameSelf = (EditText)findViewById(R.id.firstNameSelf);
		lastNameSelf = (EditText)findViewById(R.id.lastNameSelf);
		phoneSelf = (EditText)findViewById(R.id.phoneSelf);
		emailSelf = (EditText)findViewById(R.id.emailSelf);
		emailOpt = (ToggleButton)findViewById(R.id.emailOpt);
		smsOpt = (ToggleButton)findViewById(R.id.smsOpt);
		vlntrOpt = (ToggleButton)findViewById(R.id.vlntrOpt);
		
		nbFunctionsWrapper = (LinearLayout)findViewById(R.id.nbFunctionsWrapper);
		// The opt-in and volunteer toggles are shown only for NationBuilder, though getTextData
		// still reports their state in the email.
		if (isNationBuilder) 
		{
			nbFunctionsWrapper.setVisibility(View.VISIBLE);
		}
		else
		{
			nbFunctionsWrapper.setVisibility(View.GONE);
		}
		
		// Prefill the user's own details from the keys validateData writes after a valid submit;
		// each is an empty string when nothing was saved yet.
		firstNameSelf.setText(AppSharedPreference.getData(this, "urFirstName", ""));
		lastNameSelf.setText(AppSharedPreference.getData(this, "urLastName", ""));
		phoneSelf.setText(AppSharedPreference.getData(this, "urPhone", ""));
		emailSelf.setText(AppSharedPreference.getData(this, "urEmail", ""));
		
		Button submit = (Button)findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// A failed validation has already shown its dialog, so nothing more happens here.
				if (validateData())
				{
					if (isNationBuilder)
					{
						new SubmitNBTask().execute();
					}
					else
					{
						submitNonNationBuilder();
					}
				}
			}
		});
		
	}
	
	/**
	 * Collects every missing or malformed field into one message rather than stopping at the
	 * first, and returns true only when that message stays empty.
	 */
	private boolean validateData() 
	{
		boolean isValid = true;
		Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
	
		String validationErrors = "";
		if (isNationBuilder)
		{
			if (AppProperties.isNull(firstNameSelf.getText().toString())) validationErrors += "\n - Your First Name";
			if (AppProperties.isNull(lastNameSelf.getText().toString())) validationErrors += "\n - Your Last Name";
			if (AppProperties.isNull(phoneSelf.getText().toString())) validationErrors += "\n - Your Phone";
			if (AppProperties.isNull(emailSelf.getText().toString())) 
			{
				validationErrors += "\n - Your Email";
			}
			else
			{
				if (!EMAIL_ADDRESS_PATTERN.matcher(emailSelf.getText().toString()).matches()) validationErrors += "\n - Invalid Your Email Address";
			}
		}
		else
		{
			// In email mode the user's own email is optional but, if typed, must still match the
			// pattern.
			if (!AppProperties.isNull(emailSelf.getText().toString()))
			{
				if (!EMAIL_ADDRESS_PATTERN.matcher(emailSelf.getText().toString()).matches()) validationErrors += "\n - Invalid Your Email Address";
			}
		}
		
		// The friend's name, phone, email and zip are required in both modes.
		if (AppProperties.isNull(firstName.getText().toString())) validationErrors += "\n - Their's First Name";
		if (AppProperties.isNull(lastName.getText().toString())) validationErrors += "\n - Their's Last Name";
		if (AppProperties.isNull(phone.getText().toString())) validationErrors += "\n - Their's Phone";
		if (AppProperties.isNull(email.getText().toString())) 
		{
			validationErrors += "\n - Their's Email";
		}
		else
		{
			if (!EMAIL_ADDRESS_PATTERN.matcher(email.getText().toString()).matches()) validationErrors += "\n - Invalid Their's Email Address";
		}
		if (AppProperties.isNull(addressZip.getText().toString())) validationErrors += "\n - Zip";
		
		// Any appended line makes the string non-empty, which marks the form invalid.
		if (!AppProperties.isNull(validationErrors))
		{
			validationErrors = "You failed to correctly fill in your:\n" + validationErrors + "\n\n" + "Please re-enter and submit again!";
			
			AlertDialog alertDialog = new AlertDialog.Builder(RecruitFriendActivity.this).create();

			// Setting Dialog Title
			alertDialog.setTitle("Validation Errors");

			// Setting Dialog Message
			alertDialog.setMessage(validationErrors);

			// Setting OK Button
			alertDialog.setButton("OK", new DialogInterface.OnClickListener()
					{
						// The button only dismisses the dialog; the user corrects the fields and
						// taps submit again.
						public void onClick(DialogInterface dialog, int which)
						{

						}
					});

			// Showing Alert Message
			alertDialog.show();
			
			isValid = false;
		}
		else
		{
			// save editText to pref
			AppSharedPreference.putData(this, "urFirstName", firstNameSelf.getText().toString());
			AppSharedPreference.putData(this, "urLastName", lastNameSelf.getText().toString());
			AppSharedPreference.putData(this, "urPhone", phoneSelf.getText().toString());
			AppSharedPreference.putData(this, "urEmail", emailSelf.getText().toString());
		}	
		return isValid;
	}

	/**
	 * startActivity returns no result here, so the screen stays open and nothing confirms whether
	 * the mail was actually sent.
	 */
	private void submitNonNationBuilder()
	{
		final String SUBJECT = "Recruit Registration : " + AppProperties.getAppName(this) + " - Android";
		
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("plain/text");
		// Recipients are the configured API addresses; the body is the plain-text summary from
		// getTextData.
		intent.putExtra(Intent.EXTRA_EMAIL, AppProperties.getApiEmails(this));
		intent.putExtra(Intent.EXTRA_CC, new String[]{""});
		intent.putExtra(Intent.EXTRA_SUBJECT, SUBJECT);
		intent.putExtra(Intent.EXTRA_TEXT, getTextData());
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		startActivity(Intent.createChooser(intent, "Sending Mail"));
		
	}
	
	/**
	 * Builds the mail body: the friend's fields, the three toggle states as Yes or No, then the
	 * sender's own fields, each read from the views at call time.
	 */
	public String getTextData()
	{
		String data = "Recruit Registration" +	
				"\n" + "\n" + "First Name: " + firstName.getText().toString() +
				"\n" + "Last Name: " + lastName.getText().toString() +
				"\n" + "Phone: " + phone.getText().toString() + 
				"\n" + "Email: " + email.getText().toString() +
				"\n" + "Zip: " + addressZip.getText().toString() +
				"\n" + "\n" + "Send Me Email Updates: " + (emailOpt.isChecked() ? "Yes" : "No") +
				"\n" + "Send Me SMS Updates: " + (smsOpt.isChecked() ? "Yes" : "No") + 
				"\n" + "\n" + "Sign Up As Volunteer: " + (vlntrOpt.isChecked() ? "Yes" : "No") + 
				"\n" + "\n" + 
				"\n" + "INFORMATION SENT FROM:" +
				"\n" + "First Name: " + firstNameSelf.getText().toString() +
				"\n" + "Last Name: " + lastNameSelf.getText().toString() +
				"\n" + "Phone: " + phoneSelf.getText().toString() + 
				"\n" + "Email: " + emailSelf.getText().toString();
		
		return data;
	}
	
    /**
     * Returns the field's text, or an empty string when the text is empty; for example 12345 gives
     * 12345.
     */
    String dataOf(EditText et)
    {
    	String data = "";
    	if (!et.getText().toString().equalsIgnoreCase(data)) data = et.getText().toString();
    	return data;
    }
	
	private File getDir()
	{
		File sdDir = Environment.getExternalStorageDirectory();
		return new File(sdDir, "Attachment");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	/**
	 * Runs the three NationBuilder calls on a background thread and reports one overall result on
	 * the UI thread.
	 */
	public class SubmitNBTask extends AsyncTask< String, Void, Void> 
	{
		ProgressDialog pd;
		/**
		 * 1 means failure and 0 success; it is reset to 1 before each run, so only a fully
		 * completed chain reports success.
		 */
		int error = 1;
		String errorMessage = "";

		@Override
		protected void onPreExecute() 
		{
			// Indeterminate and not cancelable, so the user cannot resubmit until onPostExecute
			// dismisses it.
			pd = ProgressDialog.show(RecruitFriendActivity.this, "", "Submitting...", true, false);
			error = 1;
			super.onPreExecute();
		}
		
		/**
		 * The requests are chained, and each runs only after the previous one returned OK with a
		 * body containing person. It pushes the user, reads person.id from the reply, and pushes
		 * the friend with that id as recruiter_id. It then POSTs the android_app tag to the
		 * taggings URL built from id. Any other outcome, including a JSON or network exception,
		 * leaves error at 1.
		 */
		protected Void doInBackground(String... params)
		{
			try
			{
				HomeInfoBean info = AppProperties.getHomeInfo(RecruitFriendActivity.this);
				// The API base URL and access token both come from the home info; the token
				// travels as a query parameter.
				String urlString = info.getNb_api_url() + "/api/v1/people/push?access_token=" + info.getNb_token();
				
				RestClient client = new RestClient(urlString);
				////setup des headers
				client.addHeader("Accept", "application/json");
				client.addHeader("Content-Type", "application/json");
				client.setJSONString(getDataObjectJSONSelf());
				client.execute(RequestMethod.PUT);
				
				errorMessage = client.getErrorMessage();
				String responseText = client.getResponse();
				
				// RestClient reports the status through getErrorMessage; only the text OK, in any
				// letter case, counts as success.
				if ("OK".equalsIgnoreCase(errorMessage))
				{
					if (!AppProperties.isNull(responseText))
					{
						if (responseText.contains("person"))
						{
							// Parsing throws if person or its id is absent, and the catch below
							// turns that into error 1.
							int id = new JSONObject(responseText).getJSONObject("person").getInt("id");
							System.out.println(id);
							
							RestClient client2 = new RestClient(urlString);
							////setup des headers
							client2.addHeader("Accept", "application/json");
							client2.addHeader("Content-Type", "application/json");
							// The friend's record carries the user's id as recruiter_id, linking
							// the recruit to the person who recruited them.
							client2.setJSONString(getDataObjectJSON(id));
							client2.execute(RequestMethod.PUT);
							
							errorMessage = client2.getErrorMessage();
							String responseText2 = client2.getResponse();
							
							if ("OK".equalsIgnoreCase(errorMessage))
							{
								if (!AppProperties.isNull(responseText2))
								{
									if (responseText2.contains("person"))
									{
										id = new JSONObject(responseText).getJSONObject("person").getInt("id");
										System.out.println(id);
										
										RestClient client3 = new RestClient(info.getNb_api_url() + "/api/v1/people/" + id + "/taggings?access_token=" + info.getNb_token());
										// Posts to the taggings URL of that id.
										client3.addHeader("Accept", "application/json");
										client3.addHeader("Content-Type", "application/json");
										client3.setJSONString("{ \"tagging\": { \"tag\": \"android_app\" } }");
										client3.execute(RequestMethod.POST);
										
										String errorMessage3 = client3.getErrorMessage();
										String responseText3 = client3.getResponse();
										
										if ("OK".equalsIgnoreCase(errorMessage3))
										{
											// Success needs a non-empty reply as well as an OK
											// status.
											if (!AppProperties.isNull(responseText3))
											{
												error = 0;
											}
											else
											{
												error = 1;
											}
										}
										else
										{
											error = 1;		
										}
									}
									else
									{
										error = 1;
									}
								}
								else
								{
									error = 1;
								}
							}
						}
						else
						{
							error = 1;
						}
					}
					else
					{
						error = 1;
					}
				}
				else
				{
					error = 1;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				error = 1;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			// The progress dialog is closed before either result dialog appears.
			pd.dismiss();

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (error == 1)
					{
						Utils.openErrorDialogWithTitle(RecruitFriendActivity.this, "Registration Error", "There was an error registering you. Please try again later.", "Close");
					}
					else
					{
				    	// The success dialog cannot be cancelled by back or outside taps; its
				    	// Close button finishes the activity, so the user leaves the form after a
				    	// completed registration.
				    	AlertDialog.Builder builder = new AlertDialog.Builder(RecruitFriendActivity.this);
						builder.setMessage("Thank you for the registration and support us.")
								.setCancelable(false)
								.setTitle("Registration Success!")
								.setPositiveButton("  Close  ",
										new DialogInterface.OnClickListener() 
										{
											public void onClick(DialogInterface dialog, int id) 
											{
												RecruitFriendActivity.this.finish();
		      	          				}
									});
						AlertDialog dialog = builder.create();
						dialog.setCancelable(false);
						dialog.show();
					}
				}
			});
			
			super.onPostExecute(result);
		}	


	}
	
	////////////////////////////
   //PUT JSON Data Object //
  ////////////////////////////
   public String getDataObjectJSON(int recruiter_id)
   {	
	   // Builds {"person":{...}} for the friend, with the zip nested under home_address; if a put
	   // throws, the string holds only what was added before it, possibly just {}.
	   JSONObject topObject = new JSONObject();
	  
	    try
	    {	
	        JSONObject addressObject = new JSONObject();
		    	addressObject.put("zip", dataOf(addressZip));
	        	
	        JSONObject personObject = new JSONObject();
	        	personObject.put("email", dataOf(email));
	        	personObject.put("first_name", dataOf(firstName));
	        	personObject.put("last_name", dataOf(lastName));
	        	personObject.put("mobile", dataOf(phone));
	        	// support_level is always sent as 1, the same value getDataObjectJSONSelf uses.
	        	personObject.put("support_level", 1);
	        	personObject.put("email_opt_in", emailOpt.isChecked());
	        	personObject.put("mobile_opt_in", smsOpt.isChecked());
	        	personObject.put("is_volunteer", vlntrOpt.isChecked());
	        	personObject.put("home_address", addressObject);
	        	personObject.put("recruiter_id", recruiter_id);
	        	
	        topObject.put("person", personObject);
	        	
	    }
	    catch (JSONException e)
	    {
	        e.printStackTrace();
	    }
	    
	    return topObject.toString();
   }
   
   /**
    * Same shape as getDataObjectJSON but holds only the user's own email, names, mobile and
    * support level, with no address, opt-ins or recruiter id; this is the first request, whose
    * reply supplies that id.
    */
   public String getDataObjectJSONSelf()
   {	
	   JSONObject topObject = new JSONObject();
	  
	    try
	    {	        
		    JSONObject personObject = new JSONObject();
	        	personObject.put("email", dataOf(emailSelf));
	        	personObject.put("first_name", dataOf(firstNameSelf));
	        	personObject.put("last_name", dataOf(lastNameSelf));
	        	personObject.put("mobile", dataOf(phoneSelf));
	        	personObject.put("support_level", 1);
	        	
	        topObject.put("person", personObject);
	        	
	    }
	    catch (JSONException e)
	    {
	        e.printStackTrace();
	    }
	    
	    return topObject.toString();
   }

}
