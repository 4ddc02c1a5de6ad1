/*
 * Resolves usernames to User profiles and fills avatar image views and nickname text views from
 * them. getUserInfo looks in a 50-entry LRU cache first, then in the SDK helper's contact list,
 * and caches any contact it finds there. Otherwise it builds a new User from the username. The
 * current-user setters read the profile manager instead. One DisplayImageOptions object is built
 * on first use and shared by every avatar load.
 */
package com.easemob.chatui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chatui.LightingHXSDKHelper;
import com.easemob.chatui.domain.User;
import com.velberia.lighting.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class UserUtils {

    /**
     * Only contact-list hits with a non-empty username get stored here, so the fallback Users
     * built below are made again on every call.
     */
    private static UserLRUCache mUserCache = new UserLRUCache(50);

    /**
     * 根据username获取相应user，先查缓存，再查联系人列表
     */
    public static User getUserInfo(String username) {
        User user = mUserCache.get(username);
        if (user == null) {
            user = ((LightingHXSDKHelper) HXSDKHelper.getInstance()).getContactList().get(username);
            if (!TextUtils.isEmpty(username) && user != null) {
                mUserCache.put(username, user);
            }
        }

        if (user == null) {
            user = new User(username);
        }

        if (user != null) {
            // 没有昵称时用username填充
            if (TextUtils.isEmpty(user.getNick())) {
                // This changes the returned object itself, which may be the cached or contact-list
                // instance, so the filled-in nick stays on that shared User.
                user.setNick(username);
            }
        }
        return user;
    }

    /**
     * Stays null until the first getImageOption call, which builds it once; later calls return the
     * same object.
     */
    private static DisplayImageOptions mDisplayImageOptions = null;
    public static DisplayImageOptions getImageOption() {
        if (mDisplayImageOptions == null) {
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(149))  // 设置成圆角图片
                    .showImageOnLoading(R.drawable.chat_list_avatar) // 设置图片在下载期间显示的图片
                    .showImageForEmptyUri(R.drawable.chat_list_avatar)// 设置图片Uri为空或是错误的时候显示的图片
                    .showImageOnFail(R.drawable.chat_list_avatar)  // 设置图片加载或解码过程中发生错误显示的图片
                    .resetViewBeforeLoading(false)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }
        return mDisplayImageOptions;
    }
    /**
     * 设置用户头像
     */
    public static void setUserAvatar(Context context, String username, ImageView imageView) {
        User user = getUserInfo(username);
        String avatarUrl = null;
        if (user != null) {
            avatarUrl = user.getAvatar();
        }
        // A null avatar URL shows the chat_list_avatar drawable, because the options set it for an
        // empty URI.
        ImageLoader.getInstance().displayImage(avatarUrl, imageView, getImageOption());
    }

    /**
     * 设置当前用户头像
     */
    public static void setCurrentUserAvatar(Context context, ImageView imageView) {
        User user = ((LightingHXSDKHelper) HXSDKHelper.getInstance()).getUserProfileManager().getCurrentUserInfo();
        String avatarUrl = null;
        if (user != null) {
            avatarUrl = user.getAvatar();
        }
        ImageLoader.getInstance().displayImage(avatarUrl, imageView, getImageOption());
    }

    /**
     * 设置用户昵称
     */
    public static void setUserNick(String username, TextView textView) {
        User user = getUserInfo(username);
        if (user != null) {
            // The nick here is the username whenever the profile had none, because getUserInfo
            // fills it in.
            textView.setText(user.getNick());
        } else {
            textView.setText(username);
        }
    }

    /**
     * 设置当前用户昵称
     */
    public static void setCurrentUserNick(TextView textView) {
        User user = ((LightingHXSDKHelper) HXSDKHelper.getInstance()).getUserProfileManager().getCurrentUserInfo();
        if (textView != null) {
            textView.setText(user.getNick());
        }
    }

    /**
     * Users that are null or have no username are dropped. The user LRU cache is not touched here,
     * so an entry already cached for that username is left as it was.
     */
    public static void saveUserInfo(User newUser) {
        if (newUser == null || newUser.getUsername() == null) {
            return;
        }
        ((LightingHXSDKHelper) HXSDKHelper.getInstance()).saveContact(newUser);
    }
}
