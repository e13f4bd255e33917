/*
 * Drives the volunteer, sign-up, recruit-a-friend and what-matters forms through their screens
 * under Robolectric, against a backend started once for the class. Each test builds TabHome, waits
 * for the ACTION list, and may rewrite the saved home info to turn NationBuilder on with a chosen
 * token. It then opens forms by tapping list rows and fills their fields. With NationBuilder on, a
 * submit ends on a dialog that submit reads back, and the pushed people and tags are read from
 * NationBuilderApi's people and taggings lists. With it off, a submit starts an email chooser that
 * assertMail unpacks.
 */
package com.norsanix.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.norsanix.backend.NationBuilderApi;
import com.norsanix.beans.FeatureBean;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.common.AppProperties;
import com.norsanix.host.Host;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {
	/**
	 * Recipients expected in EXTRA_EMAIL of every mail intent; assertArrayEquals makes their order
	 * part of the check.
	 */
	private static final String[] CAMPAIGN = { "hq@client.backend.example", "volunteers@client.backend.example" };
	/**
	 * The Robolectric application; its shadow queues every activity the app asks to start, and
	 * getNextStartedActivity takes them off that queue one at a time.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void backend() {
		// Runs once before any test in the class, so all tests share one backend.
		Host.startBackend();
	}

	@Test
	public void withNationBuilderEachFormNamesItsMissingFieldsThenPushesThePersonAndTagsIt() {
		// This token is accepted by the push, while "wrong-token" in the refusal test is not.
		ActionActivity actions = actions(true, "nb-test-token");

		Activity volunteer = open(actions, "volunteer_form", FormVolunteerActivity.class);
		fill(volunteer, R.id.personal_name, "Avery", R.id.personal_name_last, "Stone", R.id.personal_phone, "2175550111",
				R.id.personal_email, "avery.stone@forms.example");
		// Every field but the zip is filled, so the validation dialog names Zip alone.
		assertEquals("Validation Errors: You failed to correctly fill in your:\n\n - Zip\n\nPlease re-enter and submit again!",
				submit(volunteer));
		fill(volunteer, R.id.personal_zip, "62701");
		// Ticking the email opt-in is what makes email_opt_in true on the stored person below.
		volunteer.findViewById(R.id.emailOpt).performClick();
		assertEquals("Registration Success!: Thank you for registering to be a volunteer. We will contact you when a volunteer"
				+ " position is needed.", submit(volunteer));
		JsonObject person = person("avery.stone@forms.example");
		// The form asks only for a zip, so the pushed home address carries that one field.
		assertEquals("{\"zip\":\"62701\"}", person.get("home_address").toString());
		assertTrue(person.get("is_volunteer").getAsBoolean() && person.get("email_opt_in").getAsBoolean());
		assertEquals("Stone 2175550111 1", person.get("last_name").getAsString() + " " + person.get("mobile").getAsString()
				+ " " + person.get("support_level").getAsInt());
		// tagOf gives the last tagging recorded for the person's id.
		assertEquals("android_app", tagOf(person));

		Activity signUp = open(actions, "constituent_form", FormConstituentActivity.class);
		fill(signUp, R.id.firstName, "Blair", R.id.lastName, "Moss", R.id.email, "blair.moss@forms");
		// "blair.moss@forms" fails the email check while the phone is still empty, so both errors
		// are listed, Phone first.
		assertEquals("Validation Errors: You failed to correctly fill in your:\n\n - Phone\n - Invalid Email Address\n\n"
				+ "Please re-enter and submit again!", submit(signUp));
		fill(signUp, R.id.phone, "2175550112", R.id.email, "blair.moss@forms.example");
		assertEquals("Registration Success!: Thank you for registering and supporting us.", submit(signUp));
		person = person("blair.moss@forms.example");
		assertEquals("Blair Moss 2175550112", person.get("first_name").getAsString() + " "
				+ person.get("last_name").getAsString() + " " + person.get("mobile").getAsString());
		assertEquals("android_app", tagOf(person));

		Activity recruit = open(actions, "recruit_friend", RecruitFriendActivity.class);
		// With NationBuilder on, the recruiter's own details are required; without it the label
		// gains "(optional)" (second test).
		assertEquals("Your details", ((TextView) recruit.findViewById(R.id.enterSelf)).getText().toString());
		fill(recruit, R.id.firstName, "Casey", R.id.lastName, "Reed", R.id.phone, "2175550113", R.id.email,
				"casey.reed@forms.example", R.id.addressZip, "62704");
		// Only the friend's fields are filled, so all four of the recruiter's own fields are
		// reported as missing.
		assertEquals("Validation Errors: You failed to correctly fill in your:\n\n - Your First Name\n - Your Last Name\n"
				+ " - Your Phone\n - Your Email\n\nPlease re-enter and submit again!", submit(recruit));
		fill(recruit, R.id.firstNameSelf, "Drew", R.id.lastNameSelf, "Hale", R.id.phoneSelf, "2175550114", R.id.emailSelf,
				"drew.hale@forms.example");
		// The volunteer option applies to the friend, which is checked through is_volunteer below.
		recruit.findViewById(R.id.vlntrOpt).performClick();
		assertEquals("Registration Success!: Thank you for the registration and support us.", submit(recruit));
		JsonObject recruiter = person("drew.hale@forms.example");
		JsonObject friend = person("casey.reed@forms.example");
		// The friend is linked to the recruiter by storing the recruiter's id as recruiter_id.
		assertEquals(recruiter.get("id"), friend.get("recruiter_id"));
		assertEquals("Casey Reed {\"zip\":\"62704\"}", friend.get("first_name").getAsString() + " "
				+ friend.get("last_name").getAsString() + " " + friend.get("home_address"));
		assertTrue(friend.get("is_volunteer").getAsBoolean());
		assertEquals("android_app", tagOf(recruiter));
	}

	@Test
	public void withoutNationBuilderEachFormHandsItsTextToAnEmailChooser() {
		ActionActivity actions = actions(false, null);

		Activity volunteer = open(actions, "volunteer_form", FormVolunteerActivity.class);
		// Without NationBuilder the block of NationBuilder-only options is hidden.
		assertEquals(View.GONE, volunteer.findViewById(R.id.nbFunctionsWrapper).getVisibility());
		fill(volunteer, R.id.personal_name, "Emery", R.id.personal_name_last, "Cole", R.id.personal_phone, "2175550121",
				R.id.personal_email, "emery.cole@forms.example", R.id.personal_zip, "62702");
		// No opt-in box was ticked, so both update lines read No.
		assertMail(volunteer, "Volunteer Registration: Campaign - Android", "Volunteer Registration\n\nFirst Name: Emery\n"
				+ "Last Name: Cole\nPhone: 2175550121\nEmail: emery.cole@forms.example\nZip: 62702\n\n"
				+ "Send Me Email Updates: No\nSend Me SMS Updates: No");

		Activity signUp = open(actions, "constituent_form", FormConstituentActivity.class);
		fill(signUp, R.id.firstName, "Finley", R.id.lastName, "Park", R.id.phone, "2175550122", R.id.email,
				"finley.park@forms.example");
		assertMail(signUp, "Sign Me Up: Campaign - Android", "Sign Me Up For Updates\nFirst Name: Finley\nLast Name: Park\n"
				+ "Phone: 2175550122\nEmail: finley.park@forms.example\nSend Me Email Updates: No\nSend Me SMS Updates: No");

		Activity recruit = open(actions, "recruit_friend", RecruitFriendActivity.class);
		assertEquals("Your details (optional)", ((TextView) recruit.findViewById(R.id.enterSelf)).getText().toString());
		// Only the recruiter's names are given; the empty phone and email still get their lines in
		// the mail, with nothing after the label.
		fill(recruit, R.id.firstName, "Gray", R.id.lastName, "Lane", R.id.phone, "2175550123", R.id.email,
				"gray.lane@forms.example", R.id.addressZip, "62703", R.id.firstNameSelf, "Harper", R.id.lastNameSelf, "Vale");
		assertMail(recruit, "Recruit Registration : Campaign - Android", "Recruit Registration\n\nFirst Name: Gray\n"
				+ "Last Name: Lane\nPhone: 2175550123\nEmail: gray.lane@forms.example\nZip: 62703\n\n"
				+ "Send Me Email Updates: No\nSend Me SMS Updates: No\n\nSign Up As Volunteer: No\n\n\n"
				+ "INFORMATION SENT FROM:\nFirst Name: Harper\nLast Name: Vale\nPhone: \nEmail: ");

		// What matters starts with the names the recruit form kept.
		Activity whatMatters = open(actions, "what_matters", FormWhatMattersActivity.class);
		fill(whatMatters, R.id.notes, "Fix the roads.");
		// The form's Feedback line is followed by a row of dashes.
		assertMail(whatMatters, "Feedback: Campaign - Android", "Feedback Notes\n\nFirst Name : Harper\nLast Name : Vale\n"
				+ "Feedback : Fix the roads.\n\n---------------------------------------\n");
	}

	@Test
	public void whatMattersNamesItsMissingFieldsAndKeepsTheNotesAfterBack() {
		ActionActivity actions = actions(false, null);
		Activity whatMatters = open(actions, "what_matters", FormWhatMattersActivity.class);
		fill(whatMatters, R.id.notes, "More bus routes.");
		// Only the notes are filled on a fresh form, so both names are reported missing.
		assertEquals("Validation Errors: You failed to correctly fill in your:\n\n - First Name\n - Last Name\n\n"
				+ "Please re-enter and submit again!", submit(whatMatters));
		// A failed validation starts nothing, neither a chooser nor any other activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		// Back finishes the form, yet the reopened form shows the same notes, so the text outlives
		// that activity.
		whatMatters.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(whatMatters.isFinishing());
		whatMatters = open(actions, "what_matters", FormWhatMattersActivity.class);
		assertEquals("More bus routes.", ((EditText) whatMatters.findViewById(R.id.notes)).getText().toString());
	}

	@Test
	public void aRefusedPushBringsEachFormsErrorDialogAndStoresNobody() {
		// The push is sent with a token the backend refuses.
		ActionActivity actions = actions(true, "wrong-token");

		Activity volunteer = open(actions, "volunteer_form", FormVolunteerActivity.class);
		fill(volunteer, R.id.personal_name, "Indy", R.id.personal_name_last, "Ross", R.id.personal_phone, "2175550131",
				R.id.personal_email, "indy.ross@forms.example", R.id.personal_zip, "62701");
		assertEquals("Registration Error: There was an error registering you to be a volunteer. Please try again later.",
				submit(volunteer));

		Activity signUp = open(actions, "constituent_form", FormConstituentActivity.class);
		fill(signUp, R.id.firstName, "Jules", R.id.lastName, "Ward", R.id.phone, "2175550132", R.id.email,
				"jules.ward@forms.example");
		assertEquals("Registration Error: There was an error registering you. Please try again later.", submit(signUp));

		Activity recruit = open(actions, "recruit_friend", RecruitFriendActivity.class);
		fill(recruit, R.id.firstName, "Kai", R.id.lastName, "Nash", R.id.phone, "2175550133", R.id.email,
				"kai.nash@forms.example", R.id.addressZip, "62704", R.id.firstNameSelf, "Lou", R.id.lastNameSelf, "Ford",
				R.id.phoneSelf, "2175550134", R.id.emailSelf, "lou.ford@forms.example");
		assertEquals("Registration Error: There was an error registering you. Please try again later.", submit(recruit));

		// After all three refusals, none of the four addresses has been stored as a person.
		for (String email : new String[] { "indy.ross", "jules.ward", "kai.nash", "lou.ford" }) {
			assertNull(person(email + "@forms.example"));
		}
	}

	/** TabHome started, its home info downloaded, the ACTION list shown; NationBuilder switched on with the token. */
	private ActionActivity actions(boolean nationBuilder, String token) {
		// TabHome is built first; the ACTION list lives in its second tab, index 1.
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		// The later steps read the home info, so this waits until it has been downloaded and
		// saved.
		Host.settle(() -> AppProperties.getHomeInfo(app) != null);
		home.getTabHost().setCurrentTab(1);
		// ActionGroup.group is a static reference to the tab's activity group, from which the list
		// activity is taken by its name.
		ActionActivity actions = (ActionActivity) ActionGroup.group.getLocalActivityManager().getActivity("ActionActivity");
		// Waits for a list with rows, since open searches those rows.
		Host.settle(() -> actions.getListAdapter() != null && actions.getListAdapter().getCount() > 0);
		if (nationBuilder) {
			// After the tab change, which saves the home info again from the downloaded data.
			JsonObject info = new Gson().toJsonTree(AppProperties.getHomeInfo(app)).getAsJsonObject();
			info.addProperty("nation_builder", true);
			info.addProperty("nb_token", token);
			AppProperties.saveHomeInfoSession(app, new Gson().fromJson(info, HomeInfoBean.class));
		}
		return actions;
	}

	/** Taps the feature of the type and starts the screen the app asks for, which must be the form. */
	private Activity open(ActionActivity actions, String type, Class<? extends Activity> form) {
		// Each row view is built fresh from the adapter so its tag, a FeatureBean, can be compared
		// by type.
		ListView list = actions.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (type.equals(((FeatureBean) row.getTag()).getType())) {
				// The tap goes through the list's item-click path, as a user's tap would.
				list.performItemClick(row, i, i);
				Intent intent = shadowOf(app).getNextStartedActivity();
				// The started intent must name the expected form class; the form is then built
				// from that same intent so its extras reach it.
				assertEquals(form.getName(), intent.getComponent().getClassName());
				Activity activity = Robolectric.buildActivity(form, intent).setup().get();
				// The form's heading must match the tapped feature's title.
				assertEquals(((FeatureBean) row.getTag()).getTitle(),
						((TextView) activity.findViewById(R.id.textView1)).getText().toString());
				return activity;
			}
		}
		// No row of that type is a test failure, not a null.
		throw new AssertionError("no " + type + " feature");
	}

	private static void fill(Activity form, Object... idsAndTexts) {
		// Arguments come in id/text pairs, e.g. (R.id.firstName, "Blair", R.id.lastName, "Moss")
		// sets two fields; an odd count runs past the array's end.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) form.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	/** Taps submit and answers the title and message of the dialog the form ends on. */
	private static String submit(Activity form) {
		form.findViewById(R.id.submit).performClick();
		// Waits until the latest dialog is no longer the progress dialog shown during a push, so
		// the dialog read next is the result.
		Host.settle(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The answer has the form "title: message", e.g. "Registration Error: There was an error
		// registering you. Please try again later.".
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	private void assertMail(Activity form, String subject, String text) {
		// Without NationBuilder, submit shows no dialog; the form starts a chooser wrapping an
		// ACTION_SEND_MULTIPLE mail intent instead.
		form.findViewById(R.id.submit).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertArrayEquals(CAMPAIGN, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static JsonObject person(String email) {
		// Linear search by email; entries without an email are skipped, and the first match is
		// returned.
		for (JsonObject person : NationBuilderApi.people) {
			if (person.has("email") && email.equals(person.get("email").getAsString())) {
				return person;
			}
		}
		// Null means nobody with that email was stored, which the refusal test relies on.
		return null;
	}

	/** The tag last recorded for the person. */
	private static String tagOf(JsonObject person) {
		String tag = null;
		// Every tagging is visited and later matches overwrite earlier ones, so the last one
		// recorded wins; null when the person has none.
		for (JsonObject tagging : NationBuilderApi.taggings) {
			// Ids are compared as JSON elements, by value.
			if (tagging.get("person_id").equals(person.get("id"))) {
				tag = tagging.get("tag").getAsString();
			}
		}
		return tag;
	}
}
