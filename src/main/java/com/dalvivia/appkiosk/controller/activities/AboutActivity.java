/*
 * Shows the about screen, whose mail address, website link and leave-comment button each send an
 * analytics event before acting. The mail field's own text is used as the address, and the link
 * opens HTTP_DALVIVIA in a viewer. The options menu offers feedback and sharing. A hidden view
 * shows the current user's id after five taps.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.data_access_layer.UserObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.UserDataManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.HelperUtils;

public class AboutActivity extends BaseNavigationBarActivity {

	public static final String HTTP_DALVIVIA = "http://studio.example/?utm_source=google-play&utm_medium=market&utm_campaign=newsstand";

	private TextView mTextMail;
	private int mEasterEggsClickCount = 0;

	public static Intent instantiate(Context context) {
		// The screen-view event is sent when the intent is built, so it is counted even if the
		// activity never starts.
		Analytics.getInstance()
				 .sendScreen("About app screen");

		return new Intent(context, AboutActivity.class);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		setupNavigationBar();
		setupToolbarElevation();

		mTextMail = (TextView) findViewById(R.id.tv_mail);
		TextView textUrl = (TextView) findViewById(R.id.tv_url);
		Button leaveComment = (Button) findViewById(R.id.btn_leave_comment);
		// If any of these views is missing from the layout, no click listeners are attached,
		// including the hidden tap counter.
		if (mTextMail == null || textUrl == null || leaveComment == null) {
			return;
		}

		mTextMail.setOnClickListener(this::onClick);
		textUrl.setOnClickListener(this::onClick);
		leaveComment.setOnClickListener(this::onClick);

		View easterEggs = findViewById(R.id.easterEggs);
		if (easterEggs != null) {
			easterEggs.setOnClickListener(v -> {
				mEasterEggsClickCount++;
				// The counter resets after every fifth tap even when no user is stored, so the
				// next reveal needs five more taps.
				if (mEasterEggsClickCount == 5) {
					// pressed 5 times
					UserObject user = UserDataManager.getInstance()
													.getUser();
					if (user != null) {
						Toast.makeText(this, String.valueOf(user.getUserId()), Toast.LENGTH_LONG)
							 .show();
					}
					mEasterEggsClickCount = 0;
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Passes the root container to the base class's registerBroadcast each time the screen
		// becomes visible.
		registerBroadcast(findViewById(R.id.containerView));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_about_apps, menu);
		forceMenuToShowIcons(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other id falls through to the base class.
		switch (item.getItemId()) {
			case R.id.item_feetback:
				HelperUtils.onLeaveComment(this);
				break;
			case R.id.item_share:
				shareAppInfo();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	public void onClick(View v) {
		// One shared handler serves all three views, dispatched by view id; ids not listed here
		// are ignored.
		switch (v.getId()) {
			case R.id.tv_mail:
				tvMailClicked(mTextMail.getText()
									   .toString());
				break;
			case R.id.tv_url:
				tvUrlPressed();
				break;
			case R.id.btn_leave_comment:
				HelperUtils.onLeaveComment(this);
				Analytics.getInstance()
						 .sendEvent("About app screen", "Leave comment");
				break;
		}
	}

	public void tvMailClicked(String mail) {
		Analytics.getInstance()
				 .sendEvent("About app screen", "Mail us");

		HelperUtils.sendMail(this, mail);
	}

	public void tvUrlPressed() {
		Analytics.getInstance()
				 .sendEvent("About app screen", "Going on studio.example");

		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(HTTP_DALVIVIA));
		startActivity(intent);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The event is sent only for a non-null menu; the base class result is returned either
		// way.
		if (menu != null) {
			Analytics.getInstance()
					 .sendEvent("About app screen", "Show menu");
		}
		return super.onMenuOpened(featureId, menu);
	}

}
