/*
 * Shows the signed-in user's own profile card and opens SettingActivity when the settings row is
 * tapped. The profile is found by taking the latest user server ID from MailPrefs, parsing it as a
 * URI and loading the User record from it.
 */
package com.easemob.chatui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chatui.utils.UserUtils;
import com.velberia.lighting.R;
import com.velberia.lighting.db.User;
import com.velberia.lighting.preferences.MailPrefs;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyselfFragment extends Fragment implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_myself_layout, null);
		// The click listener is set before initView, so settings stay reachable even when no user
		// is found.
		view.findViewById(R.id.set_layout).setOnClickListener(this);
		initView(view);
		return  view;
	}

	private void initView(View view){
		// Each lookup step returns early when it yields nothing, which leaves the layout's default
		// texts and image in place.
		String userString = MailPrefs.get(getActivity()).getLatestUserServerID();
		if(TextUtils.isEmpty(userString)){
			return;
		}
		Uri uri = Uri.parse(userString);
		if(uri == null){
			return;
		}
		User user = User.restoreContentWithUri(getActivity(),uri);
		if(user == null){
			return;
		}
		TextView userName = (TextView) view.findViewById(R.id.person_name);
		TextView lightingAccount = (TextView) view.findViewById(R.id.light_account);
		TextView signature = (TextView) view.findViewById(R.id.person_signature);
		ImageView photo = (ImageView) view.findViewById(R.id.person_portrait);
		userName.setText(user.mNickName);
		lightingAccount.setText(String.format(getString(R.string.todo_account),user.mEasemobId));
		// The signature line is built from the nickname, formatted into the personal_signature
		// string.
		signature.setText(String.format(getString(R.string.personal_signature),user.mNickName));
		// The avatar is loaded through the shared image loader with the display options from
		// UserUtils.
		ImageLoader.getInstance().displayImage(user.mAvatar, photo, UserUtils.getImageOption());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.set_layout:
				Intent intent = new Intent(getActivity(),SettingActivity.class);
				getActivity().startActivity(intent);
				break;

		}
	}
}
