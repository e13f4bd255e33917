/*
 * Collects an RSVP for one event, passed in the launching intent, and sends it one of two ways
 * depending on AppProperties.isAppNationBuilder. onCreate reads the event's form options to decide
 * which sections are hidden, optional or required, and records them in flags that later steps
 * read. submitData checks the fields against those flags, then either starts SubmitNBTask or opens
 * a mail chooser with a plain-text summary from getTextData. SubmitNBTask builds its bodies with
 * getDataObjectJSON and getRSVP_NBObjectJSON: it PUTs the person, takes the returned person id,
 * then POSTs the RSVP.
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
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norsanix.beans.EventBean;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.beans.IEventBean;
import com.norsanix.beans.LabelValueBean;
import com.norsanix.beans.NBEventBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.Utils;
import com.norsanix.restclient.RequestMethod;
import com.norsanix.restclient.RestClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRSVPActivity extends Activity {

	/**
	 * Holds an NBEventBean when nationBuilder is true and an EventBean otherwise; the casts in
	 * onCreate, submitData, getTextData and the JSON builders rely on this pairing.
	 */
	IEventBean iEventBean;
	private int customColor = Color.BLACK;
	private boolean nationBuilder=false;
	private boolean allowGuests=false;
	private boolean gatherVolunteers=false;
	
	/**
	 * Form rules set once in onCreate. volunteerRequired starts true and is cleared only when
	 * volunteers are not gathered; it decides whether the NB RSVP body carries a "volunteer" key.
	 */
	boolean phoneHidden=false; 
	boolean  phoneRequired=false; 
	boolean addressHidden=false;
	boolean addressRequired=false;
	boolean volunteerRequired=true;
	
	EditText firstName;EditText lastName; EditText address1; EditText address2; 
	EditText addressCity; EditText addressZip; EditText email;

	EditText phone;
	TextView numGuests;Spinner cmbState;
	ToggleButton volunteer, rsvpPrivate;
	
	LinearLayout volunteerWrapper, addressWrapper, phoneWrapper,numGuestsOuter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.form_rsvp);
		// The launching intent must carry the event under the "eBean" key.
		iEventBean = (IEventBean) getIntent().getExtras().getSerializable("eBean");
		
		// Any failure to read the home info leaves the title bar black.
		try {
			customColor = AppProperties.getHomeInfo(EventRSVPActivity.this).getColorInt();
		} catch (Exception e1) {
			customColor = Color.BLACK;
		}
		findViewById(R.id.lltitle).setBackgroundColor(customColor);

		cmbState=(Spinner)findViewById(R.id.spinnerStates);
		firstName=(EditText)findViewById(R.id.firstName);
		lastName=(EditText)findViewById(R.id.lastName);
		phone=(EditText)findViewById(R.id.phone);
		email=(EditText)findViewById(R.id.email);
		phoneWrapper=(LinearLayout)findViewById(R.id.phoneWrapper);
		addressWrapper=(LinearLayout)findViewById(R.id.addressWrapper);
		numGuestsOuter=(LinearLayout)findViewById(R.id.numGuestsOuter);
		volunteerWrapper=(LinearLayout)findViewById(R.id.volunteerWrapper);
		address1=(EditText)findViewById(R.id.address1);
		address2=(EditText)findViewById(R.id.address2);
		addressCity=(EditText)findViewById(R.id.addressCity);
		addressZip=(EditText)findViewById(R.id.addressZip);
		numGuests=(TextView)findViewById(R.id.numGuests);
		volunteer=(ToggleButton)findViewById(R.id.volunteer);
		rsvpPrivate=(ToggleButton)findViewById(R.id.rsvpPrivate);
	
		
		String phoneCondition ="";
		String addressCondition ="";
		
		nationBuilder=AppProperties.isAppNationBuilder(getApplicationContext());
		// With no rsvp form on the event, both conditions stay "" and allowGuests and
		// gatherVolunteers stay false. The defaults below then make the phone required and the
		// address optional, and hide the guests and volunteer sections.
		if (nationBuilder) {
			NBEventBean eventBean = (NBEventBean) iEventBean;
			if (eventBean.getRsvp_form() != null) {
				if (eventBean.getRsvp_form().getPhone() == null) {
					phoneCondition = "";
				} else {
					phoneCondition = eventBean.getRsvp_form().getPhone();
				}
				if (eventBean.getRsvp_form().getAddress() == null) {
					addressCondition = "";
				} else {
					addressCondition = eventBean.getRsvp_form().getAddress();
				}
				allowGuests=eventBean.getRsvp_form().isAllow_guests();
				gatherVolunteers=eventBean.getRsvp_form().isGather_volunteers();
			}
		} else {
			//OTHER CMS
			EventBean eventBean = (EventBean) iEventBean;
			if (eventBean.getRsvp_phone_option() == null) {
				phoneCondition = "";
			} else {
				phoneCondition = eventBean.getRsvp_phone_option();
			}
			if (eventBean.getRsvp_address_option() == null) {
				addressCondition = "";
			} else {
				addressCondition = eventBean.getRsvp_address_option();
			}	
			// Boolean.parseBoolean gives true only for "true" in any case; null or any other text
			// leaves guests off.
			try {
				allowGuests=Boolean.parseBoolean(eventBean.getRsvp_allow_guests());
			} catch (Exception e) {
			}
			// Events from this backend never show the volunteer section.
			gatherVolunteers=false;
		}
		
		
		
		
		// Matching ignores case. Any value other than hidden, optional or required, including "",
		// falls to the last branch and makes the phone required.
		if("hidden".equalsIgnoreCase(phoneCondition)){
			phoneWrapper.setVisibility(View.GONE);
			phoneHidden=true;
		}else if("optional".equalsIgnoreCase(phoneCondition)){
			phone.setHint("Optional");
		}else if("required".equalsIgnoreCase(phoneCondition)){
			phone.setHint("Required");
			phoneRequired=true;
		}else{
			phone.setHint("Required");
			phoneRequired=true;
		}
		
		// An unrecognised or empty address condition is treated like "optional". Only "required"
		// sets addressRequired, and only "hidden" removes the section from the email text.
		if("hidden".equalsIgnoreCase(addressCondition)){
			addressWrapper.setVisibility(View.GONE);
			addressHidden=true;
		}else if("optional".equalsIgnoreCase(addressCondition)){
			address1.setHint("Optional");
			address2.setHint("Optional");
			addressCity.setHint("Optional");
			addressZip.setHint("Optional");
		}else if("required".equalsIgnoreCase(addressCondition)){
			addressRequired=true;
		}else{
			address1.setHint("Optional");
			address2.setHint("Optional");
			addressCity.setHint("Optional");
			addressZip.setHint("Optional");
		}
		if(!allowGuests){
			numGuestsOuter.setVisibility(View.GONE);
		}
		if (!gatherVolunteers){
			volunteerWrapper.setVisibility(View.GONE);
			volunteerRequired=false;
		}
		            
		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				submitData();
			}
		});
		// Tapping the guests row offers 0 to 10 and writes the chosen label into numGuests. Cancel
		// leaves the current text, which getRSVP_NBObjectJSON later parses as an int.
		findViewById(R.id.numGuestsOuter).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final CharSequence[] items = {"0", "1", "2", "3","4", "5", "6", "7","8", "9", "10"};
					AlertDialog.Builder builder = new AlertDialog.Builder(EventRSVPActivity.this);
					builder.setTitle("Number Of Guests");
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	numGuests.setText(items[item]);
					    }
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		
		// The first entry is a placeholder with an empty value. The State check in submitData and
		// the JSON and email builders test that value, so an unchosen state is left out or
		// reported rather than sent.
		ArrayAdapter<Object> spinnerArrayAdapter = new ArrayAdapter<Object>(
				this, android.R.layout.simple_spinner_item, new LabelValueBean[] {
						new LabelValueBean("Choose State", ""),  
						new LabelValueBean("Alabama","AL"),
						new LabelValueBean("Alaska","AK"),
						new LabelValueBean("Arizona","AZ"),	
						new LabelValueBean("Arkansas","AR"),	
						new LabelValueBean("California","CA"),	
						new LabelValueBean("Colorado","CO"),	
						new LabelValueBean("Connecticut","CT"),	
						new LabelValueBean("Delaware","DE"),	
						new LabelValueBean("District of Columbia","DC"),	
						new LabelValueBean("Florida","FL"),	
						new LabelValueBean("Georgia","GA"),	
						new LabelValueBean("Hawaii","HI"),	
						new LabelValueBean("Idaho","ID"),	
						new LabelValueBean("Illinois","IL"),	
						new LabelValueBean("Indiana","IN"),	
						new LabelValueBean("Iowa","IA"),	
						new LabelValueBean("Kansas","KS"),	
						new LabelValueBean("Kentucky","KY"),	
						new LabelValueBean("Louisiana","LA"),	
						new LabelValueBean("Maine","ME"),	
						new LabelValueBean("Maryland","MD"),	
						new LabelValueBean("Massachusetts","MA"),	
						new LabelValueBean("Michigan","MI"),	
						new LabelValueBean("Minnesota","MN"),	
						new LabelValueBean("Mississippi","MS"),	
						new LabelValueBean("Missouri","MO"),	
						new LabelValueBean("Montana","MT"),	
						new LabelValueBean("Nebraska","NE"),	
						new LabelValueBean("Nevada","NV"),	
						new LabelValueBean("New Hampshire","NH"),	
						new LabelValueBean("New Jersey","NJ"),	
						new LabelValueBean("New Mexico","NM"),	
						new LabelValueBean("New York","NY"),	
						new LabelValueBean("North Carolina","NC"),	
						new LabelValueBean("North Dakota","ND"),	
						new LabelValueBean("Ohio","OH"),	
						new LabelValueBean("Oklahoma","OK"),	
						new LabelValueBean("Oregon","OR"),	
						new LabelValueBean("Pennsylvania","PA"),	
						new LabelValueBean("Rhode Island","RI"),	
						new LabelValueBean("South Carolina","SC"),	
						new LabelValueBean("South Dakota","SD"),	
						new LabelValueBean("Tennessee","TN"),	
						new LabelValueBean("Texas","TX"),	
						new LabelValueBean("Utah","UT"),	
						new LabelValueBean("Vermont","VT"),	
						new LabelValueBean("Virginia","VA"),	
						new LabelValueBean("Washington","WA"),	
						new LabelValueBean("West Virginia","WV"),	
						new LabelValueBean("Wisconsin","WI"),	
						new LabelValueBean("Wyoming","WY")
				});

		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		cmbState.setAdapter(spinnerArrayAdapter);
	}

	@SuppressWarnings("deprecation")
	private void submitData() {
		Pattern EMAIL_ADDRESS_PATTERN = Pattern
				.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
						+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
						+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
		
		// Each failed check appends a "\n - ..." line, so every problem is reported in one dialog
		// rather than stopping at the first.
		String validationErrors = "";
		
		if(AppProperties.isNull(firstName.getText().toString())){
			validationErrors = validationErrors + "\n - First Name";
		}
		if(AppProperties.isNull(lastName.getText().toString()) ){
			validationErrors = validationErrors + "\n - Last Name";
		}

		if(phoneRequired && AppProperties.isNull(phone.getText().toString())){	
			validationErrors = validationErrors + "\n - Phone";
		}
		// The length check applies whether or not the phone is required and counts characters of
		// the trimmed text. For example "555-1234" has 8 characters and is rejected; "5551234567"
		// passes.
		if(!AppProperties.isNull(phone.getText().toString())&& dataOf(phone).trim().length()<10){
			validationErrors = validationErrors + "\n - Phone should be 10 digits atleast";
		}
		if(AppProperties.isNull(email.getText().toString())){	
			validationErrors = validationErrors + "\n - Email";
		}else{
			if(!EMAIL_ADDRESS_PATTERN.matcher(email.getText().toString()).matches()){
				validationErrors = validationErrors + "\n - Invalid Email Address";
			}
		}
		
		// City, state and zip are only checked when the address is required; an optional address
		// may be sent partly filled.
		if (addressRequired) {	
			if (AppProperties.isNull(address1.getText().toString())) {
				validationErrors = validationErrors + "\n - Address Line 1";
	}
			if (AppProperties.isNull(addressCity.getText().toString())) {
				validationErrors = validationErrors + "\n - City";
			}
			
			LabelValueBean cmbStateVal = (LabelValueBean) cmbState
					.getSelectedItem();
			String state = cmbStateVal.getValue();

			if (AppProperties.isNull(state)) {
				validationErrors = validationErrors + "\n - State";
			}

			if (AppProperties.isNull(addressZip.getText().toString())) {
				validationErrors = validationErrors + "\n - Zip";
			}
	    }
		
		// Any collected message shows the dialog and returns before anything is sent.
		if (!AppProperties.isNull(validationErrors)) {	
			validationErrors = "You failed to correctly fill in your:\n" + validationErrors+ "\n\nPlease re-enter and submit again!";
			final AlertDialog alertDialog = new AlertDialog.Builder(
					EventRSVPActivity.this).create();
			alertDialog.setTitle("Validation Errors");
			alertDialog.setMessage(validationErrors);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
			return;	
		} else {
			// The NB path runs the network work off the UI thread. The other path needs no network
			// and hands the text to a mail app instead.
			if (nationBuilder) {
				new SubmitNBTask().execute();
			} else {
				// run normal
				EventBean eventBean = (EventBean) iEventBean;
				String SUBJECT = "RSVP: "+ (eventBean.getName() == null ? "" : eventBean.getName());

				final Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND_MULTIPLE);
				emailIntent.setType("plain/text");
				// put email address details in an intent
				emailIntent.putExtra(Intent.EXTRA_EMAIL, AppProperties.getApiEmails(this));
				emailIntent.putExtra(Intent.EXTRA_CC, new String[] { "" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, SUBJECT);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,getTextData());
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(emailIntent, "Sending Mail"));
				// The activity closes as soon as the chooser is started, whether or not the user
				// actually sends the mail.
				finish();
			}
		}
	}
	
	/**
	 * Builds the mail body, casting to EventBean, so it belongs to the non-NB path only. Address
	 * lines appear unless the address is hidden, and the state line only when a real state was
	 * picked. The guests and volunteer lines follow allowGuests and gatherVolunteers.
	 */
	public String getTextData() {
		String data;
		
		EventBean eventBean = (EventBean) iEventBean;
		LabelValueBean cmbStateVal = (LabelValueBean) cmbState.getSelectedItem();
		String eventDate="";

		try {

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// The start date and time, for example "2020-05-03" and "18:30:00", become "May 3,
			// 2020 6:30 PM". If parsing fails, the date line is left blank.
			Date startDate = formatter.parse(eventBean.getDate_start() + " " + eventBean.getTime_start());
			SimpleDateFormat formatter1 = new SimpleDateFormat(
					"MMMM d, yyyy h:mm a");
			eventDate = formatter1.format(startDate);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		data = "EVENT RSVP\n\nEvent : "+ eventBean.getName()+ "\nDate : " + eventDate+"\n\nRSVP Details"+
			   "\nFirst Name: " + firstName.getText().toString()+"\nLast Name: "+lastName.getText().toString()+
			   "\nPhone: "+phone.getText().toString()+"\nEmail: "+email.getText().toString();
		
		if(!addressHidden){
			data=data+ "\n\nADDRESS\nAddress 1: "+ address1.getText().toString()+
			"\nAddress 2: "+ address2.getText().toString()+
			"\nCity: "+ addressCity.getText().toString();
			
			if (!AppProperties.isNull(cmbStateVal.getValue())) {
				data=data+ "\nState: " + cmbStateVal.getValue();
			}
			data=data+ "\nZip Code: "+		
			 addressZip.getText().toString();
		}
		if(allowGuests){
		 data=data+ "\n\nNumber of Guests : "+numGuests.getText().toString();
		}
		if (gatherVolunteers) {
			data=data+ "\n\nVolunteer for this event: "+(volunteer.isChecked()?"Yes":"No");
		}
		
	    data=data+ "\n\nKeep My RSVP Private: "+(rsvpPrivate.isChecked()?"Yes":"No");
		
		return data;
	}

	/**
	 * Returns the field's current text as a String, or the initial "" when the text is empty.
	 */
	String dataOf(EditText et) {
		String x = "";
		if (!et.getText().toString().equalsIgnoreCase(x)) {
			x = et.getText().toString();
		}
		return x;
	}//end of dataOf


	/**
	 * Produces {"person":{...,"home_address":{...}}} for the person push. Email, phone and each
	 * address part are added only when non-empty, while first and last name are always put because
	 * validation has required them. home_address is always present, possibly as an empty object.
	 */
	public String getDataObjectJSON() {
		JSONObject topObject = new JSONObject();
		try {
			
			LabelValueBean cmbStateVal = (LabelValueBean) cmbState.getSelectedItem();
			
			JSONObject addressObject = new JSONObject();
			if(!AppProperties.isNull(dataOf(address1))){
				addressObject.put("address1", dataOf(address1));
			}
			if(!AppProperties.isNull(dataOf(address2))){
				addressObject.put("address2",dataOf(address2));
			}
			if(!AppProperties.isNull(dataOf(addressCity))){
				addressObject.put("city",dataOf(addressCity));
			}
			if(!AppProperties.isNull(cmbStateVal.getValue())){
				addressObject.put("state", cmbStateVal.getValue());
			}
			if(!AppProperties.isNull(dataOf(addressZip))){
				addressObject.put("zip", dataOf(addressZip));
			}
			
			JSONObject personObject = new JSONObject();
			if(!AppProperties.isNull(dataOf(email))){
				personObject.put("email", dataOf(email));
			}
			personObject.put("first_name", dataOf(firstName));
			personObject.put("last_name", dataOf(lastName));
			if(!AppProperties.isNull(dataOf(phone))){
				personObject.put("phone", dataOf(phone));
			}
			personObject.put("home_address", addressObject);
			
			topObject.put("person", personObject);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topObject.toString();
	}

	
	/**
	 * Builds {"rsvp":{person_id, canceled:0, attended:0, private, ...}} with numeric values. A
	 * non-numeric person_id or guest text makes Integer.parseInt throw NumberFormatException,
	 * which is not caught here. It reaches doInBackground's catch, which sets error to 1.
	 */
	public String getRSVP_NBObjectJSON( String person_id ) {
		JSONObject topObject = new JSONObject();
		//{"rsvp":{"person_id":32485854,"canceled":0,"attended":0,"private":1}}
		try {
			JSONObject rsvpObject = new JSONObject();
			
			rsvpObject.put("person_id", Integer.parseInt(person_id));
			rsvpObject.put("canceled", 0);
			rsvpObject.put("attended", 0);
			rsvpObject.put("private",rsvpPrivate.isChecked() ? 1 : 0);
			
			// volunteerRequired is false whenever gatherVolunteers is false, so the key is sent
			// only when the volunteer section was shown.
			if(volunteerRequired){
				rsvpObject.put("volunteer", volunteer.isChecked()?1:0);
			}
			
			// Guests follow the event's rsvp form directly rather than the allowGuests field.
			if (((NBEventBean) iEventBean).getRsvp_form().isAllow_guests()) {
				rsvpObject.put("guests_count", Integer.parseInt(numGuests.getText().toString()));
			}
			
			topObject.put("rsvp",rsvpObject);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topObject.toString();
	}//end of getRSVP_NBObjectJSON


	
	/**
	 * Same shape as getRSVP_NBObjectJSON, but every value is a string and person_id is passed
	 * through without parsing, so non-numeric text cannot throw here.
	 */
	public String getRSVP_NBObjectJSONAsStrings( String person_id ) {
		JSONObject topObject = new JSONObject();
		try {
			JSONObject rsvpObject = new JSONObject();
			
			rsvpObject.put("person_id", person_id);
			rsvpObject.put("canceled", "0");
			rsvpObject.put("attended", "0");
			rsvpObject.put("private",rsvpPrivate.isChecked() ? "1" : "0");
			
			if(volunteerRequired){
				rsvpObject.put("volunteer", volunteer.isChecked()?"1":"0");
			}
			
			if (((NBEventBean) iEventBean).getRsvp_form().isAllow_guests()) {
				rsvpObject.put("guests_count", numGuests.getText().toString());
			}
			
			topObject.put("rsvp",rsvpObject);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topObject.toString();
	}//end of getRSVP_NBObjectJSONAsStrings

	

	
	/**
	 * Runs the two NB requests in order: the person push must succeed first, because its response
	 * supplies the person_id the RSVP request needs. error is 1 for failure and 0 for success and
	 * is read in onPostExecute.
	 */
	public class SubmitNBTask extends AsyncTask<String, Void, Void> {
		ProgressDialog pd;
		int error=1;
		String errorMessage = "";
		
		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the form cannot be touched until onPostExecute
			// dismisses it.
			pd = ProgressDialog.show(EventRSVPActivity.this,"","Please wait...",true,false);
	        // Reset to failure before each run; only a confirmed RSVP response below sets it to 0.
	        error=1;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			
			try {
				HomeInfoBean info = AppProperties.getHomeInfo(EventRSVPActivity.this);
				// The API base URL, slug and token all come from the stored home info, with the
				// token passed as a query parameter.
				String urlString = info.getNb_api_url()+ "/api/v1/people/push?access_token=" + info.getNb_token();
				
				RestClient client = new RestClient(urlString);
				client.addHeader("Accept", "application/json");
				client.addHeader("Content-Type", "application/json");
				
				String personJSONObj = getDataObjectJSON();
				client.setJSONString(personJSONObj);
				
				client.execute(RequestMethod.PUT);
				
				
				errorMessage =client.getErrorMessage();
				String responseText = client.getResponse();
				// Continues only when the client reports "OK" and returned a body. Otherwise
				// nothing below runs and error keeps the 1 set in onPreExecute.
				if("OK".equalsIgnoreCase(errorMessage) && !AppProperties.isNull(responseText)){
					if(responseText.contains("person")){
						JSONObject jsonObject = new  JSONObject(responseText);
						// Reads the id of the pushed person from the "person" object of the
						// response and passes it on to the RSVP body.
						String person_id=jsonObject.getJSONObject("person").getString("id");
						
						String urlString2 = info.getNb_api_url()+ "/api/v1/sites/"+ info.getNb_slug() + "/pages/events/"+ ((NBEventBean) iEventBean).getId() + "/rsvps?access_token=" + info.getNb_token();
						RestClient client2 = new RestClient(urlString2);
						client2.addHeader("Accept", "application/json");
						client2.addHeader("Content-Type", "application/json");
	
						String rsvpObjectJSON = getRSVP_NBObjectJSON(person_id);
						client2.setJSONString(rsvpObjectJSON);
	
						client2.execute(RequestMethod.POST);
						errorMessage =client2.getErrorMessage();
						String responseText2 = client2.getResponse();
						// Success is decided only by whether the second response text contains
						// "rsvp"; any other body counts as failure.
						if (responseText2.contains("rsvp")) {
							error = 0;
						} else {
							error = 1;
						}
					}else{
						error =1;
					}
					
				}
			
			} catch (Exception e) {
                e.printStackTrace();
                error = 1;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On failure the form stays open so the user can try again. On success the
					// dialog cannot be dismissed except through Close, which finishes the
					// activity.
					if(error==1){
						Utils.openErrorDialogWithTitle(EventRSVPActivity.this,"RSVP Error","There was an error sending RSVP. Please try again later.","Close");
					}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(
							EventRSVPActivity.this);
					builder.setMessage("Thank you for sending us your RSVP.")
							.setCancelable(false)
							.setTitle("RSVP Sent!")
							.setPositiveButton("  Close  ",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											finish();
										}
									});
					AlertDialog dialog = builder.create();
					dialog.setCancelable(false);
					dialog.show();
					}
					
							
				}// end of run
			});
			super.onPostExecute(result);
		}
	}
}
