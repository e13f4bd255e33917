/*
 * Shows a volunteer registration form with first and last name, phone, email and zip. LoadData
 * prefills the fields from the AccidentData preferences, and the title bar takes the configured
 * home colour. Submit runs validateData, which requires every field and a well-formed email.
 * Depending on the launching intent's isNationBuilder extra, a valid form either opens an email
 * chooser with the plain-text summary from getTextData or starts SubmitNBTask. That task PUTs the
 * Gson-serialised person from getDataObjectJSON to the configured people push URL, POSTs an
 * android_app tagging for the returned id, and shows a success or error dialog. SaveData and
 * DiscardData write or blank the keys LoadData reads.
 */
package com.norsanix.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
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
import com.norsanix.beans.PeopleAddressBean;
import com.norsanix.beans.PeopleBean;
import com.norsanix.beans.PeopleHolderBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.Utils;
import com.norsanix.restclient.RequestMethod;
import com.norsanix.restclient.RestClient;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FormVolunteerActivity extends Activity {
	
	EditText personal_name;
	EditText personal_name_last;
	EditText personal_phone;
	EditText personal_email;
	EditText personal_zip;

	ToggleButton smsOpt;
	ToggleButton emailOpt;
	boolean isNationBuilder;

	LinearLayout nbFunctionsWrapper;
	private int customColor = Color.BLACK;

	private static final String SAVE = Environment.getExternalStorageDirectory().toString()+""; 
	private static final String PACKAGE = "template";
	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	private static final int freq = 1000* 60 * 5;
	private static final int dist = 1000;
	
	private LocationManager lm;
	
	private String[] imagesUri;
	private ArrayList<String> paths;

	private Uri AudioUri;
	private final String VIDEO_NAME = "PITemplate.3gp";
	private Uri VideoUri;
	ArrayList<Uri> uris;

	private int photo_count = 0;
	private int video_count = 0;
	private int recording_count = 0;
	
	private Boolean hasPhotos = false;
	private Boolean hasRecordings = false;
	private Boolean hasVideo = false;
	
	private String recording_location = "";
	private String video_location = "";
	private String loc = "GPS off";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_vol);

		try {
			// Any exception while reading the configured home info or its colour leaves the title
			// bar black.
			customColor = AppProperties.getHomeInfo(this).getColorInt();
	    } catch(Exception e){
	    	customColor = Color.BLACK;
	    }

		LinearLayout lltitle = (LinearLayout) findViewById(R.id.lltitle);
		lltitle.setBackgroundColor(customColor);

		// The launching intent must carry extras; an absent isNationBuilder key reads as false,
		// which picks the email path and hides nbFunctionsWrapper.
		isNationBuilder = this.getIntent().getExtras().getBoolean("isNationBuilder");
		String pageTitle = this.getIntent().getExtras().getString("pageTitle");
		TextView tvTitle = (TextView)findViewById(R.id.textView1);
		tvTitle.setText(pageTitle);
		
		personal_name = (EditText) findViewById(R.id.personal_name);
		personal_name_last = (EditText) findViewById(R.id.personal_name_last);
		personal_zip = (EditText) findViewById(R.id.personal_zip);
		personal_phone = (EditText) findViewById(R.id.personal_phone);
		personal_email = (EditText) findViewById(R.id.personal_email);
		emailOpt = (ToggleButton)findViewById(R.id.emailOpt);
		smsOpt = (ToggleButton)findViewById(R.id.smsOpt);
		
		nbFunctionsWrapper = (LinearLayout)findViewById(R.id.nbFunctionsWrapper);
		
		if(isNationBuilder){
			nbFunctionsWrapper.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			nbFunctionsWrapper.setVisibility(LinearLayout.GONE);
		}

		// Must run after every EditText is bound, since it writes straight into them; values
		// stored earlier by SaveData reappear, and absent keys leave fields empty.
		LoadData();
		
		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Nothing is sent unless validation passes; on failure validateData has already
				// shown its own dialog.
				if (validateData()) {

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

	private boolean validateData() {
		
		final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

		// Each failed check appends a "\n - Field" line, so an empty string at the end means the
		// form is valid.
		String validationErrors = "";
		
		if(AppProperties.isNull(personal_name.getText().toString())){
 			validationErrors += "\n - First Name";
		}
		if(AppProperties.isNull(personal_name_last.getText().toString())){
 			validationErrors += "\n - Last Name";
		}
		if(AppProperties.isNull(personal_phone.getText().toString())){
 			validationErrors += "\n - Phone";
		}
		// Format is checked only when the email is non-empty, so a blank email reports just Email
		// and not also Invalid Email Address.
		if(AppProperties.isNull(personal_email.getText().toString())){
 			validationErrors += "\n - Email";
		}
		else if(!EMAIL_ADDRESS_PATTERN.matcher(personal_email.getText().toString()).matches()){
 			validationErrors += "\n - Invalid Email Address";
		}
		// Zip, like phone, is checked only for presence, and as the last check it ends the list.
		if(AppProperties.isNull(personal_zip.getText().toString())){
 			validationErrors += "\n - Zip";
		}
		
		if(!AppProperties.isNull(validationErrors)){
			// For example, an empty phone and zip give the header, a blank line, " - Phone", " -
			// Zip", then the closing request.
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

	    // The subject reads "Volunteer Registration: <app name> - Android"; recipients come from
	    // AppProperties.getApiEmails and the body from getTextData.
	    String SUBJECT = "Volunteer Registration: "+AppProperties.getAppName(this) + " - Android";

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
		
		// Blank lines set off the title and the two opt-in lines, e.g. "Zip: 12345", an empty
		// line, then "Send Me Email Updates: Yes" when the email toggle is on.
		String data = 	"Volunteer Registration\n\n"+
						"First Name: "+personal_name.getText().toString()+"\n"+
						"Last Name: "+personal_name_last.getText().toString()+"\n"+
						"Phone: "+personal_phone.getText().toString()+"\n"+
						"Email: "+personal_email.getText().toString()+"\n"+
						"Zip: "+personal_zip.getText().toString()+"\n\n"+
						"Send Me Email Updates: "+(emailOpt.isChecked()?"Yes":"No")+"\n" +
						"Send Me SMS Updates: "+(smsOpt.isChecked()?"Yes":"No");
		
		return data;

	}
	
	public void LoadData(){
		
		// Reads the same five AccidentData keys that SaveData writes and DiscardData blanks; a
		// missing key gives "".
		SharedPreferences pref = getSharedPreferences("AccidentData", MODE_PRIVATE);

		personal_name.setText(pref.getString("personal_name",""));
		personal_name_last.setText(pref.getString("personal_name_last",""));
		personal_zip.setText(pref.getString("personal_zip",""));
		personal_phone.setText(pref.getString("personal_phone",""));
		personal_email.setText(pref.getString("personal_email",""));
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
	 * commit writes synchronously on the calling thread, so the values are stored by the time this
	 * returns.
	 */
	public void SaveData(){
		
		SharedPreferences pref = getSharedPreferences("AccidentData", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		
		edit.putString("personal_name",dataOf(personal_name));
		edit.putString("personal_name_last",dataOf(personal_name_last));
		edit.putString("personal_zip",dataOf(personal_zip));
		edit.putString("personal_phone",dataOf(personal_phone));
		edit.putString("personal_email",dataOf(personal_email));
		
		edit.commit();
	}
	
	/**
	 * Blanks all five keys, zip included, so a later LoadData shows an empty form; commit makes
	 * the change synchronously.
	 */
	public void DiscardData(){
		
		SharedPreferences pref = getSharedPreferences("AccidentData", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		
		edit.putString("personal_name","");
		edit.putString("personal_name_last","");
		edit.putString("personal_zip","");
		edit.putString("personal_phone","");
		edit.putString("personal_email","");
		
		edit.commit();
	}

	private File getDir() {

		File sdDir = Environment.getExternalStorageDirectory();
		return new File(sdDir, "Attachment");
	}

	private static final int BUFFER = 2048;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
	
	/**
	 * Fills a PeopleBean from the form, marks it as a volunteer with support level 1, and gives it
	 * a home address built from the zip text. Gson turns it into JSON, and string concatenation
	 * wraps that as {"person": ...}, the same top-level shape the sign-up form sends.
	 */
	public String getDataObjectJSON(){

		PeopleBean people = new PeopleBean();

		
		people.setFirst_name(dataOf(personal_name));
		people.setLast_name(dataOf(personal_name_last));
		people.setMobile(dataOf(personal_phone));
		people.setEmail(dataOf(personal_email));
		people.setHome_address(new PeopleAddressBean(dataOf(personal_zip)));
		people.setIs_volunteer(true);
		people.setSupport_level(1);

		people.setEmail_opt_in(emailOpt.isChecked());
		people.setMobile_opt_in(smsOpt.isChecked());

		Gson gson = new Gson();
        String json = gson.toJson(people);
        
		return "{ \"person\":" + json + "}";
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
	        pd = ProgressDialog.show(FormVolunteerActivity.this, "", "Submitting...", true, false);
			error = 1;
	        super.onPreExecute();
	    }

	    @Override
	    protected Void doInBackground(String... args) {
			try {
				HomeInfoBean info =  AppProperties.getHomeInfo(FormVolunteerActivity.this);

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
						// body, so a volunteer pushed without the tag still shows the error
						// dialog.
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
						Utils.openErrorDialogWithTitle(FormVolunteerActivity.this, "Registration Error", "There was an error registering you to be a volunteer. Please try again later.", "Close");
					}
					else {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(FormVolunteerActivity.this);
						// The success dialog cannot be cancelled, so Close, which finishes the
						// activity, is the only way out.
						builder.setMessage("Thank you for registering to be a volunteer. We will contact you when a volunteer position is needed.")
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
