/*
 * A RelativeLayout that fans menu items out in a half circle above a centre button and folds them
 * back. The constructor reads the radius, duration, icon array and label array from XML and passes
 * them to setMenuItemResources, which builds the items and precomputes each item's x and y offset
 * from the radius. toggle picks show or hide from the view's own visibility: show staggers a
 * translate, scale and fade for each item and turns the cross to 135 degrees, then pins each item
 * at its end point with margins; hide plays the items back in reverse order and hides the view
 * once the cross has turned back. Tapping an item closes the menu and reports its index to the
 * callback only when the closing rotation ends.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.utils.CommonUtil;

/**
 * 底栏的有弹开效果的菜单，千万注意将此菜单放在布局的最下方如此才会往上弹
 * 
 * 
 */
public class BottomBubbleMenu extends RelativeLayout implements View.OnClickListener {

	// ///////////// Interface ///////////////
	public interface BottomBubbleMenuCallback {
		public void onClickMenuItem(int position);

		public void onShowMenu();

		public void onHideMenu();
	}

	// ///////////// Variable Definition ///////////////
	private Context mContext;
	private LayoutInflater mInflater;
	private View mCenterButton;
	private ImageView mCenterCross;
	private RelativeLayout mMenuItemContainer;
	private LinearLayout mMenuItems[];
	/**
	 * Radius in pixels; the XML value arrives in pixels, while setRadius and getRadius work in dp.
	 */
	private int mRadius = 0;
	private long mAnimationDuration = 0;
	/**
	 * Per-item {dx, dy} in pixels from the bottom-centre start point; negative dy means up.
	 */
	private int[][] mMenuItemsTranslateDelta;
	private BottomBubbleMenuCallback mCallback;

	// ///////////// Constructor Definition ///////////////
	public BottomBubbleMenu(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		mInflater = LayoutInflater.from(context);

		// root
		mInflater.inflate(R.layout.bottom_bubble_menu, this, true);
		findViewById(R.id.bubble_menu_root).setOnClickListener(this);

		// center button
		mCenterButton = findViewById(R.id.center_button);
		CommonUtil.setImageTouchColorFade(mCenterButton);
		mCenterButton.setOnClickListener(this);
		mCenterCross = (ImageView) findViewById(R.id.center_cross);

		// menu items
		mMenuItemContainer = (RelativeLayout) findViewById(R.id.menu_item_container);

		// parse xml (indices into R.styleable.BottomBubbleMenu)
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BottomBubbleMenu);

		// getDimension already returns pixels; the cast drops the fraction.
		mRadius = (int) typedArray.getDimension(R.styleable.BottomBubbleMenu_radius, 0);
		setDuration(typedArray.getInteger(R.styleable.BottomBubbleMenu_rotateDuration, 0));

		// -1 means the attribute is absent; without icons no items are built.
		int menuImagesId = typedArray.getResourceId(R.styleable.BottomBubbleMenu_menuIcons, -1);
		int menuTextsId = typedArray.getResourceId(R.styleable.BottomBubbleMenu_menuLabels, -1);

		if (menuImagesId != -1) {
			TypedArray menuImageArray = getResources().obtainTypedArray(menuImagesId);
			int[] menuImages = new int[menuImageArray.length()];

			for (int i = 0; i < menuImageArray.length(); i++) {
				menuImages[i] = menuImageArray.getResourceId(i, 0);
			}
			menuImageArray.recycle();

			String menuItemTexts[] = null;

			if (menuTextsId != -1) {
				menuItemTexts = getResources().getStringArray(menuTextsId);
			}

			setMenuItemResources(menuImages, menuItemTexts);
		}

		typedArray.recycle();
	}

	public BottomBubbleMenu(Context context) {
		this(context, null);
	}

	// ///////////// Function Definition ///////////////
	public void setRadius(int radius) {
		// Offsets are computed in setMenuItemResources, so a new radius only takes effect for
		// items built after this call.
		mRadius = CommonUtil.dip2px(mContext, radius);
	}

	public int getRadius() {
		// Converts back to dp, so the value may differ slightly from what was set because of
		// rounding.
		return CommonUtil.px2dip(mContext, mRadius);
	}

	public void setDuration(long duration) {
		mAnimationDuration = duration;
	}

	public long getDuration() {
		return mAnimationDuration;
	}

	public void setMenuItemResources(int[] menuItemImages, String[] menuItemNames) {
		// Clearing first lets a second call replace the items; on a null or empty array the
		// container stays empty while mMenuItems and the offsets keep their previous values.
		mMenuItemContainer.removeAllViews();

		if (menuItemImages == null || menuItemImages.length == 0) {
			return;
		}

		mMenuItems = new LinearLayout[menuItemImages.length];
		mMenuItemsTranslateDelta = new int[menuItemImages.length][2];

		// Spreads n items evenly over 180 degrees, leaving both ends free. For n = 3 the angles
		// are 45, 90 and 135 degrees; with radius 100 the offsets are (-70, -70), (0, -100) and
		// (70, -70), so the first item moves up and left and the last up and right.
		double intervalAngle = Math.PI / (menuItemImages.length + 1);

		for (int i = 0; i < menuItemImages.length; i++) {
			LinearLayout menuItem = (LinearLayout) mInflater.inflate(R.layout.bottom_menu_item, this, false);

			// icon
			ImageView icon = (ImageView) menuItem.findViewById(R.id.menu_item_icon);
			icon.setImageResource(menuItemImages[i]);

			// text
			TextView text = (TextView) menuItem.findViewById(R.id.menu_item_text);
			// A label array shorter than the icon array leaves the remaining labels INVISIBLE, so
			// they still take up space.
			if (menuItemNames != null && menuItemNames.length > i) {
				text.setText(menuItemNames[i]);
			} else
				text.setVisibility(INVISIBLE);

			// set default position
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// Every item starts stacked at the bottom centre of the container; the show animation
			// moves it out from there.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			menuItem.setLayoutParams(layoutParams);

			menuItem.setVisibility(View.INVISIBLE);
			mMenuItemContainer.addView(menuItem);
			mMenuItems[i] = menuItem;

			// set listener
			CommonUtil.setImageTouchColorFade(menuItem);
			menuItem.setOnClickListener(this);

			// calculate translate delta
			double angle = intervalAngle * (i + 1);

			// The cast truncates toward zero, so cos(90 degrees) times the radius gives exactly 0.
			mMenuItemsTranslateDelta[i][0] = -(int) (Math.cos(angle) * mRadius);
			mMenuItemsTranslateDelta[i][1] = -(int) (Math.sin(angle) * mRadius);
		}
	}

	public void setCallback(BottomBubbleMenuCallback callback) {
		mCallback = callback;
	}

	public boolean isShowing() {
		// show sets VISIBLE at once, but hide sets GONE only when the cross rotation ends, so a
		// toggle during the closing animation calls hide again.
		return getVisibility() == View.VISIBLE;
	}

	public void toggle(final Animation.AnimationListener animationListener) {
		if (isShowing()) {
			hide(animationListener);
		} else {
			show(animationListener);
		}
	}

	public void toggle() {
		toggle(null);
	}

	private void show(final Animation.AnimationListener animationListener) {
		if (mCallback != null) {
			mCallback.onShowMenu();
		}

		setVisibility(VISIBLE);

		Animation animationFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_quick);
		startAnimation(animationFadeIn);

		Animation rotateAnimation = getRotateAnimation(0, 135, mAnimationDuration);
		mCenterCross.startAnimation(rotateAnimation);

		if (animationListener != null) {
			rotateAnimation.setAnimationListener(animationListener);
		}

		if (mMenuItems != null) {
			// Each item lasts two offsets and starts i offsets late, so the last item ends at (n +
			// 1) offsets, within the total duration. With 500 ms and 3 items: offset 100, starts
			// at 0, 100 and 200, each lasting 200, the last ending at 400.
			long animationOffset = mAnimationDuration / (mMenuItems.length + 2);
			long animationDuration = 2 * animationOffset;

			for (int i = 0; i < mMenuItems.length; i++) {
				Animation animation = getTranslateAnimationSet(0, mMenuItemsTranslateDelta[i][0], 0,
						mMenuItemsTranslateDelta[i][1], 0.2f, 1.0f, 0f, 1f, animationDuration, i * animationOffset);

				final int[] delta = mMenuItemsTranslateDelta[i];
				final LinearLayout menuItem = mMenuItems[i];

				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						menuItem.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// View animations do not move the view's layout or touch area, so the item
						// is cleared and then placed at its end point with margins. With a 400 px
						// container, an 80 px item and delta (-70, -70), the left margin is 160 -
						// 70 = 90 and the bottom margin is 70.
						menuItem.clearAnimation();

						int containerWidth = mMenuItemContainer.getWidth();
						int itemWidth = menuItem.getWidth();

						RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
								menuItem.getLayoutParams());
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						relativeLayoutParams.setMargins((containerWidth - itemWidth) / 2 + delta[0], 0, 0, -delta[1]);
						menuItem.setLayoutParams(relativeLayoutParams);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

				mMenuItems[i].startAnimation(animation);
			}
		}
	}

	private void hide(final Animation.AnimationListener animationListener) {
		Animation animationFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out_quick);
		// The fade-out is delayed by the total duration minus the quick fade's length, so it
		// finishes with the cross rotation.
		int duration = getResources().getInteger(R.integer.quick_animation_duration);
		animationFadeOut.setStartTime(System.currentTimeMillis());
		animationFadeOut.setStartOffset(mAnimationDuration - duration);
		startAnimation(animationFadeOut);

		Animation rotateAnimation = getRotateAnimation(135, 0, mAnimationDuration);
		rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (animationListener != null) {
					animationListener.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden only now, then the callback, then the caller's listener, so a menu-item
				// callback runs after the menu is gone.
				setVisibility(GONE);

				if (mCallback != null) {
					mCallback.onHideMenu();
				}

				if (animationListener != null) {
					animationListener.onAnimationEnd(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if (animationListener != null) {
					animationListener.onAnimationRepeat(animation);
				}
			}
		});
		mCenterCross.startAnimation(rotateAnimation);

		if (mMenuItems != null) {
			long animationOffset = mAnimationDuration / (mMenuItems.length + 2);
			long animationDuration = 2 * animationOffset;

			for (int i = 0; i < mMenuItems.length; i++) {
				// Items already sit at their offsets through margins, so translating by the
				// negated delta returns them to the centre; the start offsets are reversed, so the
				// last item closes first.
				Animation animation = getTranslateAnimationSet(0, -mMenuItemsTranslateDelta[i][0], 0,
						-mMenuItemsTranslateDelta[i][1], 1.0f, 0.8f, 1.0f, 0f, animationDuration, (mMenuItems.length - i - 1) * animationOffset);

				final LinearLayout menuItem = mMenuItems[i];

				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						menuItem.clearAnimation();

						// Restores the same bottom-centre, zero-margin, INVISIBLE state that
						// setMenuItemResources created, ready for the next show.
						RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
						relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						relativeLayoutParams.setMargins(0, 0, 0, 0);
						menuItem.setLayoutParams(relativeLayoutParams);

						menuItem.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

				mMenuItems[i].startAnimation(animation);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			// A tap on the backdrop or the centre button toggles the menu.
			case R.id.bubble_menu_root:
			case R.id.center_button:
				toggle();
				break;

			default:
				// Item taps do nothing without a callback; only the first matching item is
				// handled.
				if (mMenuItems != null && mCallback != null) {
					for (int i = 0; i < mMenuItems.length; i++) {
						if (v == mMenuItems[i]) {
							final int index = i;

							toggle(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mCallback.onClickMenuItem(index);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});
							break;
						}
					}
				}
				break;
			}
		}
	}

	// ///////////// Util Function Definition ///////////////
	public static Animation getTranslateAnimationSet(float fromXDelta, float toXDelta, float fromYDelta,
			float toYDelta, float fromScale, float toScale, float fromAlpha, float toAlpha, long duration,
			long startOffset) {
		// false keeps each child's own interpolator; the duration set on the set applies to all
		// three children.
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.setDuration(duration);
		animationSet.setStartTime(System.currentTimeMillis());
		animationSet.setStartOffset(startOffset);

		TranslateAnimation translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		translateAnimation.setInterpolator(new AccelerateInterpolator());

		ScaleAnimation scaleAnimation = new ScaleAnimation(fromScale, toScale, fromScale, toScale,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setInterpolator(new BounceInterpolator());

		AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
		// Fading out accelerates, fading in decelerates.
		alphaAnimation.setInterpolator(fromAlpha > toAlpha ? new AccelerateInterpolator() : new DecelerateInterpolator());

		animationSet.addAnimation(translateAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);

		return animationSet;
	}

	public static Animation getRotateAnimation(float fromDegrees, float toDegrees, long duration) {
		RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(duration);
		// Keeps the cross at its end angle after the rotation, so it stays turned 135 degrees
		// while the menu is open.
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setInterpolator(new AccelerateInterpolator());

		return rotateAnimation;
	}
}
