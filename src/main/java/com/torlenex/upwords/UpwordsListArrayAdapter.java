/*
 * Turns a list of string maps into Android list rows, choosing a layout and wiring for each row
 * from its "cellType" entry. getView is the hub: plain types just inflate and fill text, while
 * others start RestMonkey requests whose callbacks fill images, carousels or badges after the row
 * is returned. Each call inflates a new view rather than reusing convertView, so every timer,
 * posted runnable and network request starts again whenever a row is rebuilt. The dynamic-ad
 * carousel keeps its position in two adapter fields shared by every chain it starts. The streak
 * badge keeps its last count in preferences and refreshes itself hourly.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;

public class UpwordsListArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
	
	/**
	 * Preference key for the last streak count; isStreakActive writes it after each server reply
	 * and removes it when the account is not confirmed, so the badge can show a number before the
	 * next reply arrives.
	 */
	private static final String CACHED_STREAK_COUNT_KEY = "cachedHomeStreakCount";

	private final Context context;
	/**
	 * Backing rows, each expected to be a HashMap<String, String> carrying at least "cellType";
	 * getCount, isEnabled and getView all read this list directly rather than the superclass's own
	 * storage.
	 */
	public final ArrayList values;
	/**
	 * Both singletons are fetched once per adapter and used by every branch and callback below.
	 */
	private RestMonkey restMonkey = RestMonkey.getSingleton();
	private GlobalMonkey gm = GlobalMonkey.getSingleton();
	
	/**
	 * Chat bubble colours, read once from the theme in the constructor and applied to every chat
	 * row through a multiply colour filter and the text colour.
	 */
	private int myBubbleColor;
	private int someoneBubbleColor;
	private int myBubbleTextColor;
	private int someoneBubbleTextColor;
	
	/**
	 * Carousel position and direction shared by every scrollDynamicAd chain this adapter starts;
	 * they survive row rebuilds, so a new carousel resumes from wherever the last one stopped.
	 */
	private int dynamicAdIndex = 0;
	private boolean dynamicAdForward = true;

	public UpwordsListArrayAdapter(Context context, ArrayList values) {
		// The superclass gets a layout id but no list, so its own item count stays empty; getCount
		// is overridden to count values instead.
		super(context, R.layout.game_cell_constraint);
		this.context = context;
		this.values = values;
		
		// color attrs
		int[] attrs = {
				R.attr.myBubbleColor,           // 0
				R.attr.someoneBubbleColor,      // 1
				R.attr.myBubbleTextColor,       // 2
				R.attr.someoneBubbleTextColor,	// 3
			};
		// Attributes are read from the AppBaseTheme style itself, not from the activity's current
		// theme. The indices passed to getColor follow the order of the attrs array, and black is
		// the fallback when an attribute is unset.
		TypedArray ta = getContext().obtainStyledAttributes(R.style.AppBaseTheme, attrs);
		myBubbleColor = ta.getColor(0, Color.BLACK);
		someoneBubbleColor = ta.getColor(1, Color.BLACK);
		myBubbleTextColor = ta.getColor(2, Color.BLACK);
		someoneBubbleTextColor = ta.getColor(3, Color.BLACK);
		// The TypedArray must be released once the four colours are copied, and it cannot be read
		// after recycle.
		ta.recycle();
	}
	
    protected void print(String s){
        // Prefixes each debug message with the runtime class name under one shared log tag, so
        // subclasses log under their own names.
        Log.d("upwordsLog", this.getClass().getSimpleName()+": "+s);
    }

	@Override
	public boolean isEnabled(int position) {
		// Every row map must hold a non-null "cellType", because the string comparisons below
		// would otherwise throw.
		String cellType = (String) ((HashMap) values.get(position)).get("cellType");
		// Labels, blank spacers and both kinds of chat bubble are display-only, so the list
		// neither highlights them nor reports clicks on them; every other type falls back to the
		// superclass answer.
		if (cellType.equals("labelCell")) {
			return false;
		}
		if (cellType.equals("blankCell")) {
			return false;
		}
		if (cellType.equals("chatCellSomeone")) {
			return false;
		}
		if (cellType.equals("chatCellMine")) {
			return false;
		}
		return super.isEnabled(position);
	}
	
	/**
	 * Moves the ad carousel back and forth one child at a time. With 3 ads the index runs 0, 1, 2,
	 * 1, 0, 1, and so on. It reschedules itself only while the scroll view is attached, the layout
	 * has more than one child and the target child exists; otherwise the chain stops for good.
	 */
	public void scrollDynamicAd(final HorizontalScrollView scroll, final LinearLayout layout, int delay) {
		
		// schedule for next time
		scroll.postDelayed(new Runnable() {
			public void run() {
	
	            // A detached scroll view means the row was scrolled off or replaced, and a single
	            // child leaves nothing to move between; in both cases nothing is rescheduled, so
	            // the chain ends.
	            if (scroll.isAttachedToWindow() && layout.getChildCount() > 1) {
	                // The direction flips before stepping, so the index never passes the last ad
	                // or drops below zero. With 3 ads and the index at 2 going forward, the
	                // direction turns backward and the step lands on 1.
	                if (dynamicAdForward == true && dynamicAdIndex >= gm.dynAdsMap.size() - 1) {
	                    dynamicAdForward = false;
	                }
	                if (dynamicAdForward == false && dynamicAdIndex <= 0) {
	                    dynamicAdForward = true;
	                }

	                if (dynamicAdForward == true) {
	                    dynamicAdIndex++;
	                }
	                else {
	                    dynamicAdIndex--;
	                }
				        
	                // The index counts ads in gm.dynAdsMap, but it is used here as a child
	                // position in the layout, so the two are expected to line up one to one.
	                View cellview = layout.getChildAt(dynamicAdIndex);
	                if (cellview != null) {
	                    // Scrolls so the chosen child's left edge sits at the viewport's left
	                    // edge; the y value does not move a horizontal scroll view.
	                    scroll.smoothScrollTo((int)(cellview.getX()), (int)(cellview.getY()));
	                    
	                    // Thirty seconds is the default pause, used when the ad has no "pauseTime"
	                    // or its value is not an integer. A pauseTime of "5" makes the next step
	                    // wait 5000 ms.
	                    int waitSeconds = 30;
	                    if (dynamicAdIndex >= 0 && dynamicAdIndex < gm.dynAdsMap.size()) {
	                        Map dynAdMap = gm.dynAdsMap.get(dynamicAdIndex);
	                        if (dynAdMap != null && dynAdMap.containsKey("pauseTime")) {
	                            try {
	                                String waitTime = (String)dynAdMap.get("pauseTime");
	                                waitSeconds = Integer.parseInt(waitTime);
	                            }
	                            catch (NumberFormatException e) {
	                            }
	                        }
	                    }

	                    // The recursion reschedules through postDelayed, so the call stack does
	                    // not grow; each step posts exactly one further step.
	                    scrollDynamicAd(scroll, layout, waitSeconds * 1000);
	                }
	            }
			}
		}, delay);
	}
	
	/**
	 * Refuses to queue a new online game once the active count reaches the limit and shows the
	 * limit message; otherwise it asks the server for a random match and reacts to the reply
	 * string.
	 */
	public void sendRandomGame(final int skill) {
			int onlineGameLimit = gm.getOnlineGameLimit();
			int numActiveGames = gm.getActiveOnlineGames();
			if (numActiveGames >= onlineGameLimit) {
				gm.showActiveGameLimit(onlineGameLimit, LanguageManager.getSingleton().getLocalizedString(R.string.game_limit_reached));
			}
			else {
				// The reply arrives through randomGameComplete. A null reply is ignored. "cue"
				// means the player was queued, "error" and "connectError" (any case) show error
				// banners, and any other value is taken as the paired opponent's name.
				restMonkey.randomGame(skill, new RestMonkeyListener() {
					public void randomGameComplete(String value) {
						if (value == null) {
							return;
						}
						
						String gameMethod = "random";
						
						// A queued request counts as a level start for analytics just like an
						// immediate pairing; only the banner text differs.
						if (value.equals("cue")) {
							android.os.Bundle params = new android.os.Bundle();
							params.putString(FirebaseAnalytics.Param.LEVEL_NAME, "online");
							params.putString(FirebaseAnalytics.Param.METHOD, gameMethod);
							gm.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);

							String message = LanguageManager.getSingleton().getLocalizedString(R.string.added_to_queue);
							// A skill value of 1 switches to the skill-matched wording; every
							// other value keeps the plain queued message.
							if (skill == 1) {
								message = LanguageManager.getSingleton().getLocalizedString(R.string.added_to_queue_skill);
							}
							
							gm.banner("left",
									  LanguageManager.getSingleton().getLocalizedString(R.string.info),
									  message,
									  false, 
									  true,
									  0,
									  6,
									  0,
									  null);
						}
						else if (value.equals("error")) {
							gm.banner("left", 
									  LanguageManager.getSingleton().getLocalizedString(R.string.error), 
									  LanguageManager.getSingleton().getLocalizedString(R.string.invalid_email_address),
									  false, 
									  true, 
									  0, 
									  3, 
									  0,
									  null);
						}
						else if (value.equalsIgnoreCase("connectError")) {
							gm.banner("left", 
									LanguageManager.getSingleton().getLocalizedString(R.string.error), 
									LanguageManager.getSingleton().getLocalizedString(R.string.connection_error),
									false, 
									true, 
									0, 
									3,
									0,
									null);
						}
						else {
							// An immediate pairing logs the same analytics event as a queued one,
							// then shows the opponent's name through the paired_with format
							// string.
							android.os.Bundle params = new android.os.Bundle();
							params.putString(FirebaseAnalytics.Param.LEVEL_NAME, "online");
							params.putString(FirebaseAnalytics.Param.METHOD, gameMethod);
							gm.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);

							gm.banner("left",
									  LanguageManager.getSingleton().getLocalizedString(R.string.info),
									  String.format(LanguageManager.getSingleton().getLocalizedString(R.string.paired_with), value),
									  false, 
									  true, 
									  0, 
									  3,
									  0,
									  null);
							
							// refresh list
							gm.refreshGames();
						}
					}
				});
			}
	}

	@Override
	public int getCount() {
		// A null backing list is treated as empty, so a list bound before data arrives shows no
		// rows instead of throwing.
		return values != null ? values.size() : 0;
	}

	public String convertDateString(String dateString) {
		// The string is a count of seconds, possibly with a trailing ".0". Every ".0" is removed
		// before parsing, so "86400.0" becomes 86400 seconds, or 86,400,000 ms. Any text that is
		// still not a whole number throws NumberFormatException.
		long dataSeconds = Long.parseLong(dateString.replace(".0", ""));
		long milliSeconds= dataSeconds * 1000;
		// Joda's DateTime(long) uses the default time zone, so the printed time follows the
		// device's zone setting.
		DateTime dt = new DateTime(milliSeconds);
		// The pattern gives an abbreviated month, the day without padding, a four-digit year and a
		// 12-hour clock with an AM/PM marker. Month and marker text follow the default locale.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM d, yyyy, h:mm a");
		return formatter.print(dt);
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// Each branch below inflates its own layout with attachToRoot false, so the parent
		// supplies layout params but the view is left for the list to add.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The cast trusts that every element of values is a string map; cellType picks exactly one
		// branch, and any unknown value drops to the generic cell at the end.
		final HashMap<String, String> dataMap = (HashMap<String, String>) values.get(position);
		final String cellType = dataMap.get("cellType");
		
		// Blank cells carry no data, and their whole appearance comes from the layout.
		if (cellType.equals("blankCell")) {
			View rowView = inflater.inflate(R.layout.blank_cell, parent, false);
			return rowView;
		}
		else if (cellType.equals("labelCell")) {
			View rowView = inflater.inflate(R.layout.label_cell, parent, false);
			
			TextView titleText = (TextView)rowView.findViewById(R.id.name);
			titleText.setText(dataMap.get("title"));
			
			return rowView;
		}
		else if (cellType.equals("wordCell")) {
			View rowView = inflater.inflate(R.layout.word_cell, parent, false);
			
			TextView wordText = (TextView)rowView.findViewById(R.id.word);
			TextView scoreText = (TextView)rowView.findViewById(R.id.score);
			
			wordText.setText(dataMap.get("word"));
			scoreText.setText(dataMap.get("score"));
			
			return rowView;
		}
		else if (cellType.equals("transparentLabelCell")) {
			View rowView = inflater.inflate(R.layout.transparent_label_cell, parent, false);
			
			TextView titleText = (TextView)rowView.findViewById(R.id.name);
			titleText.setText(dataMap.get("title"));
			// The title text size is set through gm.forceTextSize rather than left to the layout.
			gm.forceTextSize(titleText, 20f);
			
			return rowView;
		}
		else if (cellType.equals("chatCellMine")) {
			View rowView = inflater.inflate(R.layout.chat_bubble_mine_cell, parent, false);
			
			TextView titleText = (TextView)rowView.findViewById(R.id.name);
			titleText.setText(dataMap.get("chat"));
			// MULTIPLY keeps the bubble drawable's shading while tinting it with the theme colour.
			// The date entry must be present and numeric, because convertDateString parses it.
			titleText.getBackground().setColorFilter(myBubbleColor, Mode.MULTIPLY);
			titleText.setTextColor(myBubbleTextColor);
			
			TextView dateText = (TextView)rowView.findViewById(R.id.date);
			String dateString = dataMap.get("date");
			dateText.setText(this.convertDateString(dateString));
			
			return rowView;
		}
		else if (cellType.equals("challengeMatchCell")) {
			View rowView = inflater.inflate(R.layout.challenge_cell, parent, false);
			
			// Challenge rows show name, skill and date as given and append a localised "players"
			// word to the count.
			TextView nameText = (TextView)rowView.findViewById(R.id.name);
			TextView rankText = (TextView)rowView.findViewById(R.id.skill);
			TextView dateText = (TextView)rowView.findViewById(R.id.date);
			TextView numGamesText = (TextView)rowView.findViewById(R.id.numPlayers);
			ImageView rowImage = (ImageView)rowView.findViewById(R.id.icon);
			
			nameText.setText(dataMap.get("name"));
			rankText.setText(dataMap.get("skill"));
			dateText.setText(dataMap.get("date"));
			numGamesText.setText(dataMap.get("numGames") + " " + LanguageManager.getSingleton().getLocalizedString(R.string.players));

			gm.forceTextSize(nameText, 18f);
			gm.forceTextSize(rankText, 16f);
			gm.forceTextSize(dateText, 16f);
			gm.forceTextSize(numGamesText, 18f);
			// The count is compared as text, so only exactly "1" switches to the singular word.
			// The "numGames" entry must be present, or equals throws.
			if (dataMap.get("numGames").equals("1")) {
				numGamesText.setText(dataMap.get("numGames") + " " + LanguageManager.getSingleton().getLocalizedString(R.string.player));
			}
			
			gm.loadAvatar(rowImage, dataMap.get("icon"), false);
			
			return rowView;
		}
		else if (cellType.equals("numPlayersCell")) {
			// The player-count row's content comes entirely from its layout.
			View rowView = inflater.inflate(R.layout.num_players_cell, parent, false);
			return rowView;
		}
		else if (cellType.equals("chatCellSomeone")) {
			View rowView = inflater.inflate(R.layout.chat_bubble_someone_cell, parent, false);
			
			TextView titleText = (TextView)rowView.findViewById(R.id.name);
			titleText.setText(dataMap.get("chat"));
			// Mirrors the chat bubble branch above but uses the other participant's colours and
			// layout.
			titleText.getBackground().setColorFilter(someoneBubbleColor, Mode.MULTIPLY);
			titleText.setTextColor(someoneBubbleTextColor);
			
			TextView dateText = (TextView)rowView.findViewById(R.id.date);
			String dateString = dataMap.get("date");
			dateText.setText(this.convertDateString(dateString));
			
			return rowView;
		}
		else if (cellType.equals("product")) {
			View rowView = inflater.inflate(R.layout.store_cell, parent, false);
			
			TextView titleText = (TextView)rowView.findViewById(R.id.title);
			TextView descText = (TextView)rowView.findViewById(R.id.description);
			TextView purchasedText = (TextView)rowView.findViewById(R.id.purchased);
			ImageView rowImage = (ImageView)rowView.findViewById(R.id.icon);
			
			titleText.setText(dataMap.get("title"));
			descText.setText(dataMap.get("description"));
			
			purchasedText.setText(dataMap.get("price"));

            // The icon entry is a drawable resource name looked up at run time, and getIdentifier
            // returns 0 when no drawable by that name exists. Rows without the key use the default
            // store icon.
            if (dataMap.containsKey("icon")) {
                Context ctx = rowImage.getContext();
                String icon = dataMap.get("icon");
                rowImage.setImageResource(ctx.getResources().getIdentifier(icon, "drawable", ctx.getPackageName()));
            }
            else {
                rowImage.setImageResource(R.drawable.store_big_icon);
            }

            // "purchased" must be present; when it reads true in any case, the price text is
            // replaced with the localised purchased label.
            String purchasedString = dataMap.get("purchased");
			if (purchasedString.equalsIgnoreCase("true")) {
				purchasedText.setText(LanguageManager.getSingleton().getLocalizedString(R.string.purchased));
			}
			
			Button actionButton = (Button)rowView.findViewById(R.id.buttonAction);
			// The "buttonAction" value names a method on the hosting activity; without it the
			// button is removed from the layout instead of being left inactive.
			if (dataMap.get("buttonAction") != null) {
				final String methodName = dataMap.get("buttonAction");
				actionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// look up the activity's no-argument method by name
							Method meth = gm.activity.getClass().getDeclaredMethod(methodName, (Class<?>[]) null);
							System.out.println("method = "+meth.toString());
							try {
								// Invocation failures are printed and swallowed, so a failing
								// purchase method does not crash the click handler.
								meth.invoke(gm.activity);
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
							
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						}
						
						// Runs after every click, whether or not the named method was found or
						// succeeded.
						gm.activity.showWordGlowVid();
					}
					
				});
			}
			else {
				actionButton.setVisibility(View.GONE);
			}
			
			return rowView;
		}
		else if (cellType.equals("fbFriend")) {
			View rowView = inflater.inflate(R.layout.facebook_friend_cell, parent, false);
			
			TextView titleText = (TextView)rowView.findViewById(R.id.name);
			TextView descText = (TextView)rowView.findViewById(R.id.description);
			ImageView rowImage = (ImageView)rowView.findViewById(R.id.icon);
			ImageView checkImage = (ImageView)rowView.findViewById(R.id.checkmark);
			
			titleText.setText(dataMap.get("title"));
			descText.setText(dataMap.get("description"));
			
			// "installed" must be present, because equalsIgnoreCase is called on it directly.
			String installedText = dataMap.get("installed");
			if (installedText.equalsIgnoreCase("true")) {
			}
			else {
				checkImage.setVisibility(View.GONE);
			}
			checkImage.setVisibility(View.GONE);
			
			// The avatar loads only when the row carries a "pic" URL; otherwise the layout's
			// default image stays.
			if (dataMap.get("pic") != null) {
				String url =  dataMap.get("pic");
				gm.loadAvatar(rowImage, url, false);
			}
			
			return rowView;
		}
		else if (cellType.equals("statsHeader")) {
			View rowView = inflater.inflate(R.layout.stat_header_cell, parent, false);
			final ImageView rowImage = (ImageView)rowView.findViewById(R.id.icon);
			TextView descText = (TextView)rowView.findViewById(R.id.description);
			TextView titleText = (TextView)rowView.findViewById(R.id.title);
			
			titleText.setText(dataMap.get("title"));
			descText.setText(dataMap.get("description"));
			gm.forceTextSize(titleText, 18f);
			gm.forceTextSize(descText, 18f);
			
			// The image entry is sent to the server with the value 100, and the returned URL, if
			// any, is loaded into the captured image view once the request completes; the row is
			// returned before that happens.
			restMonkey.fetchImageURL(dataMap.get("image"), 100, new RestMonkeyListener() {
				public void fetchImageURLComplete(String url) {
					if (url != null) {
						gm.loadAvatar(rowImage, url, false);
					}
				}
			});

			return rowView;
		}
		else if (cellType.equals("leaderBoardCell")) {
			// Leaderboard rows follow the same pattern as the stats header: text is set at once
			// and the avatar arrives later through fetchImageURL.
			View rowView = inflater.inflate(R.layout.leader_board_cell, parent, false);
			final ImageView rowImage = (ImageView)rowView.findViewById(R.id.icon);
			TextView scoreText = (TextView)rowView.findViewById(R.id.score);
			TextView nameText = (TextView)rowView.findViewById(R.id.name);
			
			nameText.setText(dataMap.get("name"));
			scoreText.setText(dataMap.get("score"));
			gm.forceTextSize(nameText, 18f);
			gm.forceTextSize(scoreText, 18f);
			
			restMonkey.fetchImageURL(dataMap.get("image"), 100, new RestMonkeyListener() {
				public void fetchImageURLComplete(String url) {
					if (url != null) {
						gm.loadAvatar(rowImage, url, false);
					}
				}
			});

			return rowView;
		}
		else if (cellType.equals("computerChallengeCell")) {
			View rowView = inflater.inflate(R.layout.challenge_leaderboard_cell, parent, false);
			RelativeLayout rowLayout = (RelativeLayout)rowView.findViewById(R.id.cell);
			final ImageView rowImage = (ImageView)rowView.findViewById(R.id.icon);
			ImageView coinImage = (ImageView)rowView.findViewById(R.id.coinImage);
			TextView rankText = (TextView)rowView.findViewById(R.id.rank);
			TextView nameText = (TextView)rowView.findViewById(R.id.name);
			TextView scoreText = (TextView)rowView.findViewById(R.id.score);
			TextView coinText = (TextView)rowView.findViewById(R.id.coinText);
			
			nameText.setText(dataMap.get("name"));
			scoreText.setText(dataMap.get("score"));
			rankText.setText(dataMap.get("rank"));
			// The reward is shown as a count followed by " x" next to the coin image.
			coinText.setText(dataMap.get("reward") + " x");
			// "reward" must parse as an integer, or Integer.valueOf throws; zero or a negative
			// value hides both the coin image and its count.
			if (Integer.valueOf(dataMap.get("reward")) > 0) {
				coinImage.setVisibility(View.VISIBLE);
				coinText.setVisibility(View.VISIBLE);			
			}
			else {
				coinImage.setVisibility(View.GONE);
				coinText.setVisibility(View.GONE);			
			}
			
			String winnersCircle = dataMap.get("winnersCircle");
			// "winnersCircle" must be present. A true value blends the layout's background tint
			// with SRC_OVER, and anything else uses SCREEN.
			if (winnersCircle.equalsIgnoreCase("true")) {
				rowLayout.setBackgroundTintMode(Mode.SRC_OVER);
			}
			else {
				rowLayout.setBackgroundTintMode(Mode.SCREEN);
			}
			
			restMonkey.fetchImageURL(dataMap.get("image"), 100, new RestMonkeyListener() {
				public void fetchImageURLComplete(String url) {
					if (url != null) {
						gm.loadAvatar(rowImage, url, false);
					}
				}
			});

			return rowView;
		}
		else if (cellType.equals("computerChallengeLeaderboardCell")) {
			View rowView = inflater.inflate(R.layout.challenges_leaderboard_cell, parent, false);
			RelativeLayout rowLayout = (RelativeLayout)rowView.findViewById(R.id.cell);
			final ImageView rowImage = (ImageView)rowView.findViewById(R.id.icon);
			ImageView coinImage = (ImageView)rowView.findViewById(R.id.coinImage);
			TextView rankText = (TextView)rowView.findViewById(R.id.rank);
			TextView nameText = (TextView)rowView.findViewById(R.id.name);
			TextView scoreText = (TextView)rowView.findViewById(R.id.score);
			
			nameText.setText(dataMap.get("name"));
			// The trailing spaces and "x" leave room beside the score for the coin image, which is
			// shown only for a positive reward.
			scoreText.setText(dataMap.get("score") + "     x");
			rankText.setText(dataMap.get("rank"));

			if (Integer.valueOf(dataMap.get("reward")) > 0) {
				coinImage.setVisibility(View.VISIBLE);
			}
			else {
				coinImage.setVisibility(View.GONE);
			}
			
			restMonkey.fetchImageURL(dataMap.get("image"), 100, new RestMonkeyListener() {
				public void fetchImageURLComplete(String url) {
					if (url != null) {
						gm.loadAvatar(rowImage, url, false);
					}
				}
			});

			return rowView;
		}
		else if (cellType.equals("statsOpponent")) {
			View rowView = inflater.inflate(R.layout.opponent_stats_cell, parent, false);
			final ImageView rowImage = (ImageView)rowView.findViewById(R.id.icon);
			TextView nameText = (TextView)rowView.findViewById(R.id.name);
			TextView rankText = (TextView)rowView.findViewById(R.id.rank);
			TextView descText = (TextView)rowView.findViewById(R.id.description);
			
			nameText.setText(dataMap.get("name"));
			rankText.setText(dataMap.get("rank"));
			descText.setText(dataMap.get("description"));
			gm.forceTextSize(nameText, 18f);
			gm.forceTextSize(rankText, 16f);
			gm.forceTextSize(descText, 16f);
			
			// The opponent's avatar is fetched only when a "fbid" is present; without it the
			// layout's default icon stays.
			if (dataMap.get("fbid") != null) {
				restMonkey.fetchImageURL(dataMap.get("fbid"), 100, new RestMonkeyListener() {
					public void fetchImageURLComplete(String url) {
						if (url != null) {
							gm.loadAvatar(rowImage, url, false);
						}
					}
				});
			}
			
			return rowView;
		}		
		else if (cellType.equals("opponentScroll")) {
			View rowView = inflater.inflate(R.layout.opponent_scroll_cell, parent, false);
			final LinearLayout layout = (LinearLayout)rowView.findViewById(R.id.opponentLayout);
			ConstraintLayout cellLayout = (ConstraintLayout)rowView.findViewById(R.id.opponent_cell_layout);

            // Before the list has been laid out its width is 0, so the screen width stands in.
            // Each opponent card is the width divided by 3.75; 1080 px gives 288 px per card, so
            // about three and three-quarter cards show at once.
            int widthMeasure = parent.getWidth() > 0 ? parent.getWidth() : gm.activity.getResources().getDisplayMetrics().widthPixels;
			float dIndB = 3.75f;
            int dIndSize = (int)Math.round(widthMeasure / dIndB);
            float scale = gm.activity.getResources().getDisplayMetrics().density;
            int labelPadding = 56;
            // Extra label room is reserved when more than one language is active, to fit the
            // language flags. At density 3 the card height is 288 + 56 × 3 = 456 px, or 288 + 71 ×
            // 3 = 501 px.
            if (LanguageManager.getSingleton().currentLanguages().size() > 1) {
                labelPadding = 71;
            }
            int height = dIndSize + (int)Math.round(labelPadding * scale);
            ViewGroup.LayoutParams params = cellLayout.getLayoutParams();

            // The row is 20 dp taller than a card. In the example above that gives 456 + 60 = 516
            // px.
            params.height = height + (int)Math.round(20 * scale);
            cellLayout.setLayoutParams(params);
            
            // progress indicator
            final ProgressBar progress = new ProgressBar(gm.activity, null, android.R.attr.progressBarStyleLarge);
            progress.setIndeterminate(true);
            progress.setVisibility(View.VISIBLE);
            
            // add progress as first item
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The spinner is added first, and it stays as the layout's first child even when
            // hidden, so the opponent cards follow it.
            layout.addView(progress, lp);

            // The request is made for every inflation of this row, and each reply appends its
            // cards to the layout that was current when the request was made.
            restMonkey.getOpponents(0, new RestMonkeyListener() {
				public void getOpponentsComplete(ArrayList<HashMap<String, String>> opponents) {
					super.getOpponentsComplete(opponents);
					
                    // hide progress
                    progress.setVisibility(View.GONE);
                        
					// The callback iterates the list directly, so it assumes a non-null list; an
					// empty list leaves only the hidden spinner.
					for (final HashMap opponent : opponents) {
						final View opponentView = inflater.inflate(R.layout.opponent_cell, parent, false);
						TextView nameText = (TextView)opponentView.findViewById(R.id.opponentTitle);
						TextView rankText = (TextView)opponentView.findViewById(R.id.rankTitle);
						final TextView playedText = (TextView)opponentView.findViewById(R.id.playedTodayText);
						final ImageView imageView = (ImageView)opponentView.findViewById(R.id.icon);
						ImageView enflagImage = (ImageView)opponentView.findViewById(R.id.enFlag);
						ImageView esflagImage = (ImageView)opponentView.findViewById(R.id.esFlag);
						
						enflagImage.setVisibility(View.GONE);
						esflagImage.setVisibility(View.GONE);
						
						gm.forceTextSize(rankText, 13f);
						gm.forceTextSize(playedText, 12f);
						gm.forceTextSize(nameText, 18f);
						
						nameText.setText((String)opponent.get("nick"));
						String rankFormat = LanguageManager.getSingleton().getLocalizedString(R.string.rank_format);
						// The rank is inserted into a localised format string, so the same row
						// works in each language.
						rankText.setText(String.format(rankFormat, opponent.get("rank")));
						
						gm.loadAvatar(imageView, (String)opponent.get("image"), false);
						
						String playedTodayString = (String)opponent.get("playedToday");
						// "playedToday" must be present; only the exact text "1" shows the
						// played-today label.
						if (playedTodayString.equals("1")) {
							// show
							playedText.setVisibility(View.VISIBLE);
						}
						else {
							// hide
							playedText.setVisibility(View.GONE);
						}
						
						// languages
						if (opponent.get("languages") != null && LanguageManager.getSingleton().currentLanguages().size() > 1) {
							String langs = (String)opponent.get("languages");
							if (langs.contains("en")) {
								enflagImage.setVisibility(View.VISIBLE);
							}
							if (langs.contains("es")) {
								esflagImage.setVisibility(View.VISIBLE);
							}
						}

						opponentView.setOnClickListener(new OnClickListener() {
			    			@Override
				    		public void onClick(final View v) {
	                            // A brief 3% shrink, reset after 200 ms, gives press feedback
	                            // regardless of what the click then does.
	                            v.setScaleX(0.97f);
	                            v.setScaleY(0.97f);

	                            new android.os.Handler().postDelayed(
	                                    new Runnable() {
	                                        public void run() {
	                                            // Actions to do after 0.2 seconds
	                                            v.setScaleX(1f);
	                                            v.setScaleY(1f);
	                                        }},
	                                    200);

				    			// Sending a game needs a locally confirmed account; otherwise an
				    			// account error banner is shown and nothing is sent.
				    			if (restMonkey.isLocallyConfirmed() == false) {
				    				gm.showOnlineAccountError("left");
				    			}
				    			else {
									// The language list is rebuilt from the opponent's "languages"
									// string at click time, in the fixed order en, es, and is
									// passed with the nickname to gm.sendGameTo.
									ArrayList<String> langs = new ArrayList<String>();
									String oppLangs = (String)opponent.get("languages");
									if (oppLangs != null && oppLangs.contains("en")) {
										langs.add("en");
									}
									if (oppLangs != null && oppLangs.contains("es")) {
										langs.add("es");
									}
									gm.sendGameTo((String)opponent.get("nick"), langs);
				    			}
				    		}
						});

						// add to layout
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dIndSize, height);
						layout.addView(opponentView, lp);
					}
				}
			});

			return rowView;
		}		
        else if (cellType.equals("botScroll")) {
            // Vertical wrapper holding rows of bot cells, padded 8dp top and bottom.
            android.widget.LinearLayout wrapper = new android.widget.LinearLayout(gm.activity);
            // The wrapper is built in code instead of inflated, and its AbsListView params make it
            // fill the row's width and wrap its content's height.
            wrapper.setOrientation(android.widget.LinearLayout.VERTICAL);
            wrapper.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            float wrapperDensity = gm.activity.getResources().getDisplayMetrics().density;
            int wrapperVertPadding = (int)(8 * wrapperDensity);
            wrapper.setPadding(0, wrapperVertPadding, 0, wrapperVertPadding);
            wrapper.setLayoutParams(new android.widget.AbsListView.LayoutParams(
                    android.widget.AbsListView.LayoutParams.MATCH_PARENT,
                    android.widget.AbsListView.LayoutParams.WRAP_CONTENT));

            // With bots loaded they are laid out three per row; an empty list shows only a
            // spinner, and no listener is attached here, so bots appear only when getView runs
            // again after gm.computerOpponents fills.
            if (gm.computerOpponents.size() > 0) {
                android.widget.LinearLayout rowLayout = null;
                android.util.DisplayMetrics dm = gm.activity.getResources().getDisplayMetrics();
                float density = dm.density;
                int listWidth = parent.getWidth() > 0 ? parent.getWidth() : dm.widthPixels;
                int cols = 3;
                // 8dp outside padding on each side and a 4dp margin around each cell;
                // cells are at most 132dp wide.
                int outside = (int)(8 * density);
                int spacing = (int)(4 * density);
                // Column width is the list width less the outside padding, split three ways, less
                // a margin on each side. At 1080 px and density 3: (1080 − 48) / 3 − 24 = 320 px,
                // under the 396 px cap.
                int colWidth = (listWidth - outside * 2) / cols - spacing * 2;
                int maxColWidth = (int)(132 * density);
                if (colWidth > maxColWidth) colWidth = maxColWidth;
                // Height keeps an 88:118 aspect with integer division, so 320 px wide gives 320 ×
                // 118 / 88 = 429 px.
                int colHeight = colWidth * 118 / 88;

                // Don't clip children to the containers' bounds.
                wrapper.setClipChildren(false);
                wrapper.setClipToPadding(false);
                int cellIdx = 0;
                for (final HashMap opp : gm.computerOpponents) {
                    // A new horizontal row starts for the first bot and after every third one;
                    // cellIdx counts cells in the current row and resets with it.
                    if (rowLayout == null || cellIdx >= cols) {
                        rowLayout = new android.widget.LinearLayout(gm.activity);
                        rowLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                        rowLayout.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                        rowLayout.setClipChildren(false);
                        rowLayout.setClipToPadding(false);
                        wrapper.addView(rowLayout, new android.widget.LinearLayout.LayoutParams(
                                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
                        cellIdx = 0;
                    }
                    final int finalColWidth = colWidth;
                    final int finalColHeight = colHeight;
                    final int finalSpacing = spacing;
                    final android.widget.LinearLayout finalRow = rowLayout;
                    // Inflating against the row supplies its layout params, which the explicit
                    // size and margins then replace.
                    final View cell = inflater.inflate(R.layout.opponent_bot_cell, finalRow, false);
                    android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                            finalColWidth, finalColHeight);
                    lp.setMargins(finalSpacing, finalSpacing, finalSpacing, finalSpacing);
                    cell.setLayoutParams(lp);
                    TextView titleText = (TextView)cell.findViewById(R.id.opponentTitle);
                    TextView rankText = (TextView)cell.findViewById(R.id.rankTitle);
                    final ImageView imageView = (ImageView)cell.findViewById(R.id.icon);
                    titleText.setText((String)opp.get("nick"));
                    rankText.setText((String)opp.get("skillName"));
                    gm.loadAvatar(imageView, (String)opp.get("image"), false);
                    cell.setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(final android.view.View v) {
                            v.setScaleX(0.97f);
                            v.setScaleY(0.97f);
                            new android.os.Handler().postDelayed(new Runnable() {
                                public void run() { v.setScaleX(1f); v.setScaleY(1f); }
                            }, 200);

                            // Bot games count against the local game limit, not the online one;
                            // under the limit the bot's nickname is handed to the bottom-sheet
                            // helper.
                            int limit = gm.getLocalGameLimit();
                            int active = gm.getActiveLocalGames();
                            if (active >= limit) {
                                gm.showActiveGameLimit(limit, LanguageManager.getSingleton().getLocalizedString(R.string.game_limit_reached));
                            } else {
                                String botNick = (String)opp.get("nick");
                                com.torlenex.upwords.Kotlin.ComposeHelpersKt.showBotPlayBottomSheet(gm.activity, botNick);
                            }
                        }
                    });
                    rowLayout.addView(cell);
                    cellIdx++;
                }
            } else {
                // Loading spinner while opponents arrive
                android.widget.ProgressBar progress = new android.widget.ProgressBar(
                        gm.activity, null, android.R.attr.progressBarStyleLarge);
                progress.setIndeterminate(true);
                // The spinner is a fixed 48 dp square, centred horizontally inside the vertical
                // wrapper.
                int progressSize = (int)(48 * gm.activity.getResources().getDisplayMetrics().density);
                android.widget.LinearLayout.LayoutParams plp = new android.widget.LinearLayout.LayoutParams(progressSize, progressSize);
                plp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                wrapper.addView(progress, plp);
            }

            return wrapper;
		}		
		else if (cellType.equals("dynamicAdScroll")) {
			View rowView = inflater.inflate(R.layout.dynamicad_scroll_cell, parent, false);
			final LinearLayout layout = (LinearLayout)rowView.findViewById(R.id.dynamicAdLayout);
            final HorizontalScrollView myScrollView = (HorizontalScrollView)rowView.findViewById(R.id.myScrollView);

			// Without ad data the row stays empty and no scrolling chain is started.
			if (gm.dynAdsMap == null) {
				return rowView;
			}

            // Work is posted to run after the row is laid out, so rowView.getWidth() is the real
            // width when each ad card is sized to fill it.
            rowView.post(
					
					new Runnable() {
			            public void run() {

			                // kickoff scroll logic
			                if (gm.dynAdsMap.size() > 1) {
			                    Map dynAdMap = gm.dynAdsMap.get(0);
			                    String waitTime = (String)dynAdMap.get("pauseTime");
			                    int waitSeconds = Integer.parseInt(waitTime);
			                    scrollDynamicAd(myScrollView, layout, waitSeconds * 1000);
			                }
			                
							// Every ad becomes a full-width card in the horizontal strip, in the
							// order of gm.dynAdsMap, which is the order scrollDynamicAd steps
							// through.
							for (HashMap dataMap : gm.dynAdsMap) {
								final HashMap<String, String> cellMap = dataMap;
								final View dynamicAdView = inflater.inflate(R.layout.upwords_cell, parent, false);
								TextView titleText = (TextView)dynamicAdView.findViewById(R.id.name);
								TextView descText = (TextView)dynamicAdView.findViewById(R.id.description);
								ImageView rowImage = (ImageView)dynamicAdView.findViewById(R.id.icon);
								final ConstraintLayout badgeGroup = (ConstraintLayout)dynamicAdView.findViewById(R.id.cellBadgeGroup);
								
								gm.forceTextSize(titleText, 18f);
								gm.forceTextSize(descText, 16f);

								titleText.setVisibility(View.VISIBLE);
								titleText.setText(cellMap.get("title"));
								descText.setText(cellMap.get("description"));
								
								gm.loadAvatar(rowImage, (String)cellMap.get("icon"), false);
								
								// add to layout
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rowView.getWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
								params.addRule(RelativeLayout.CENTER_IN_PARENT);
								layout.addView(dynamicAdView, params);

								// click handler
				    			dynamicAdView.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(final View v) {
			                            v.setScaleX(0.97f);
			                            v.setScaleY(0.97f);

			                            new android.os.Handler().postDelayed(
			                                    new Runnable() {
			                                        public void run() {
			                                            // Actions to do after 0.2 seconds
			                                            v.setScaleX(1f);
			                                            v.setScaleY(1f);
			                                        }},
			                                    200);


										// handle action
										String action = cellMap.get("action");
										if (action.contains("https://")) {
											Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cellMap.get("action")));
											gm.activity.startActivity(browserIntent);
										}
										else {
											if(cellMap.get("action").contains("banner::")) {
												// Splitting "banner::Hi::Welcome" gives ["banner",
												// "Hi", "Welcome"]; fewer than two separators leaves
												// the array too short for these reads and throws.
												String components[] = cellMap.get("action").split("::");
												String bannerTitle = components[1];
												String bannerMessage = components[2];

												gm.banner("left", bannerTitle, bannerMessage, false, true, 0, 0, 1, null);
											}
											else if (cellMap.get("action").equalsIgnoreCase("paywall")) {
												gm.displayPayWallFragment(null, null);
											}
										}
									}
				    			});
				    			
				    			String badgeText = cellMap.get("badge");
				    			// The badge fades in over 500 ms only when text exists and the
				    			// freshly inflated badge group is still hidden and fully
				    			// transparent, so an already showing badge is not animated again.
				    			if (badgeText != null && !badgeText.equalsIgnoreCase("") && badgeGroup.getVisibility() == View.GONE && badgeGroup.getAlpha() == 0f) {
									
				    				TextView badgeTextView = (TextView)dynamicAdView.findViewById(R.id.cellBadge);
				    				badgeTextView.setText(badgeText);

				    				// start
				    				badgeGroup.setAlpha(0f);
				    				badgeGroup.setVisibility(View.VISIBLE);

				                	AnimatorSet set = new AnimatorSet();
				        			ValueAnimator anim = ObjectAnimator.ofFloat(badgeGroup, "alpha", 0f, 1f);
				        			anim.setDuration(500);
				        			anim.setEvaluator(new FloatEvaluator());
				        			set.play(anim);
				        			set.start();
				    			}
							}
			            }
					});

			return rowView;
		}		
		
		else if (cellType.equals("giftCell")) {
			View rowView = inflater.inflate(R.layout.gift_cell, parent, false);
			ImageView giftImage = rowView.findViewById(R.id.iconGift);
            ImageView giftShadow = rowView.findViewById(R.id.iconGiftShadow);
            if (giftShadow != null) {
                // SRC_IN keeps the image's shape and replaces its colours with black, turning the
                // gift icon copy into a silhouette shadow.
                giftShadow.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            }
			
			CardView cardView = rowView.findViewById(R.id.cardGift);
			cardView.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					v.setScaleX(0.97f);
					v.setScaleY(0.97f);

					new android.os.Handler().postDelayed(
							new Runnable() {
								public void run() {
									// Actions to do after 0.2 seconds
									v.setScaleX(1f);
									v.setScaleY(1f);
								}},
							200);

					// Streaks need a confirmed account, so an unconfirmed player gets a dialog
					// whose OK button opens the welcome screen; Cancel and dismissal do nothing.
					if (!restMonkey.isLocallyConfirmed()) {
						// nudge user to log in.
						MyDialogFragment dlg = gm.banner("left",
								LanguageManager.getSingleton().getLocalizedString(R.string.streaks),
								LanguageManager.getSingleton().getLocalizedString(R.string.streaks_message),
								R.drawable.streak_flame,
								false, 
								true, 
								0.1f, 
								0f, 
								2,
								new MyDialogListener() {
									@Override
									public void ok(String textValue) throws JSONException {
										gm.displayWelcomeFragment(false);
									}

									@Override
									public void cancel(String textValue) {
									}

									@Override
									public void onDialogHidden() {
									}});
						// Button titles and the icon background flag are set on the returned
						// dialog after it is created, replacing its defaults.
						dlg.cancelButtonTitle = LanguageManager.getSingleton().getLocalizedString(R.string.no_thanks);
						dlg.okButtonTitle = LanguageManager.getSingleton().getLocalizedString(R.string.yes_please);
						dlg.transparentIconBackground = true;
					}
					else {
						// A confirmed player's streak is fetched with the flag true, and a
						// StreakFragment is pushed only when the reply is non-null and no streak
						// modal is already showing, so rapid taps do not stack dialogs.
						restMonkey.checkStreakStatus(true, new RestMonkeyListener() {

							@Override
							public void checkStreakStatusComplete(HashMap<String, String> infoMap) {
								if (infoMap != null) {

									if (gm.activity.streakModalPresent() == false) {
										StreakFragment fragment = new StreakFragment();
										fragment.infoMap = infoMap;
										gm.activity.pushDialogFragment(fragment, "global");
									}
								}
							}

						});
					}
				}
			});
			
			// Starts the badge refresh for this card; it repeats hourly while the card stays
			// attached.
			isStreakActive(giftImage, cardView);
			
			// options button
			
			CardView optionsButton = rowView.findViewById(R.id.cardOptions);
			optionsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// press feedback...
					v.setScaleX(0.97f);
					v.setScaleY(0.97f);

					new android.os.Handler().postDelayed(
							new Runnable() {
								public void run() {
									// Actions to do after 0.2 seconds
									v.setScaleX(1f);
									v.setScaleY(1f);
								}},
							200);

					// The options and help buttons below each push a new fragment under its own
					// tag, after the same press feedback as the gift card.
					OptionsFragment frag = new OptionsFragment();
					gm.activity.pushFragment(frag, true, "OptionsFragment");
				}
			});

			// help button
			
			CardView helpButton = rowView.findViewById(R.id.cardHelp);
			helpButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// press feedback...
					v.setScaleX(0.97f);
					v.setScaleY(0.97f);

					new android.os.Handler().postDelayed(
							new Runnable() {
								public void run() {
									// Actions to do after 0.2 seconds
									v.setScaleX(1f);
									v.setScaleY(1f);
								}},
							200);

					HelpFragment frag = new HelpFragment();
					gm.activity.pushFragment(frag, true, "HelpFragment");
				}
			});

			return rowView;
		}
		else if (cellType.equals("betaFeedbackCell")) {
			View rowView = inflater.inflate(R.layout.beta_feedback_cell, parent, false);

			TextView feedbackButton = (TextView) rowView.findViewById(R.id.betaFeedbackButton);
			feedbackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button only builds and hands off a feedback email; see
					// sendBetaFeedbackMail.
					sendBetaFeedbackMail();
				}
			});

			return rowView;
		}
		else if (cellType.equals("prevFriend")) {
			// Uses the standard upwords_cell layout with a trailing info button
			// that opens the options menu.
			View rowView = inflater.inflate(R.layout.upwords_cell, parent, false);

			// Pin cell height to 88dp.
			ViewGroup.LayoutParams cellLp = rowView.getLayoutParams();
			// The inflated view's params come from the parent during inflation; when none exist
			// the layout's own height is kept.
			if (cellLp != null) {
				float density = parent.getResources().getDisplayMetrics().density;
				cellLp.height = Math.round(88 * density);
			}

			final TextView titleText = (TextView)rowView.findViewById(R.id.name);
			final TextView descText = (TextView)rowView.findViewById(R.id.description);
			final ImageView rowImage = (ImageView)rowView.findViewById(R.id.icon);
			// overflow2 serves as the info button
			ImageButton infoButton = (ImageButton)rowView.findViewById(R.id.overflow2);
			infoButton.setVisibility(View.VISIBLE);

			titleText.setVisibility(View.VISIBLE);
			// Show the title, with the suffix smaller and dimmed on the same
			// line when present.
			String fullName = dataMap.get("titleSuffix");
			// With a suffix, the title reads "Ace (Top)". The spans start at the end of the title,
			// index 3, and cover " (Top)", including the space and parentheses, at 72% size in the
			// description's text colour.
			if (fullName != null && !fullName.isEmpty()) {
				String fullText = dataMap.get("title") + " (" + fullName + ")";
				android.text.SpannableString spannable = new android.text.SpannableString(fullText);
				int nickLen = dataMap.get("title").length();
				// shrink the suffix portion
				spannable.setSpan(new android.text.style.RelativeSizeSpan(0.72f),
						nickLen, fullText.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// dim the suffix colour
				spannable.setSpan(new android.text.style.ForegroundColorSpan(descText.getCurrentTextColor()),
						nickLen, fullText.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				titleText.setText(spannable);
			} else {
				titleText.setText(dataMap.get("title"));
			}
			descText.setText(dataMap.get("description"));
			// The description is capped at two lines so the 88 dp height holds.
			descText.setMaxLines(2);

			gm.forceTextSize(titleText, 18f);
			gm.forceTextSize(descText, 16f);

			// pressing the info button pops up options (hide or unhide / cancel)
			final String title = dataMap.get("overflow") + " " + dataMap.get("title");
			final boolean hide = (dataMap.get("overflow").equalsIgnoreCase("unhide") ? false : true);
			final String dataTitle = dataMap.get("title");

			infoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					try {
						// Only the first menu button acts: it sends hide or unhide to the server
						// and then calls gm.flipFriend with the same title. The second button is
						// labelled Cancel and does nothing, and any exception while building the
						// menu is printed and swallowed.
						MyMenuFragment dlg = gm.menu("left", LanguageManager.getSingleton().getLocalizedString(R.string.options), null, 0, 0, new MyMenuListener() {
							public void button1(String textValue) {
								if (hide) {
									restMonkey.hideOpponent(dataTitle);
									gm.flipFriend(dataTitle);
								}
								else {
									restMonkey.unhideOpponent(dataTitle);
									gm.flipFriend(dataTitle);
								}
							}
							public void button2(String textValue) {
							}
							public void button3(String textValue) {
							}
							public void onDialogHidden() {
							}
						});
						dlg.button1Title = title;
						dlg.button2Title = LanguageManager.getSingleton().getLocalizedString(R.string.cancel);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// The avatar is fetched by "fbid" when present; otherwise the layout's default icon
			// stays.
			if (dataMap.get("fbid") != null) {
				restMonkey.fetchImageURL(dataMap.get("fbid"), 100, new RestMonkeyListener() {
					public void fetchImageURLComplete(String url) {
						if (url != null) {
							gm.loadAvatar(rowImage, url, false);
						}
					}
				});
			}

			return rowView;
		}
		else {
			// Every cell type not matched above lands here, sharing one layout and differing only
			// in icon, badge and which parts are hidden.
			View rowView = inflater.inflate(R.layout.upwords_cell, parent, false);
			
			TextView titleText = (TextView)rowView.findViewById(R.id.name);
			TextView descText = (TextView)rowView.findViewById(R.id.description);
			ImageView rowImage = (ImageView)rowView.findViewById(R.id.icon);
			ConstraintLayout badgeGroup = (ConstraintLayout)rowView.findViewById(R.id.cellBadgeGroup);
			
			gm.forceTextSize(titleText, 18f);
			gm.forceTextSize(descText, 16f);
			
			// hide badge
			badgeGroup.setVisibility(View.GONE);
			
			titleText.setText(dataMap.get("title"));
			descText.setText(dataMap.get("description"));
			
			// Presence alone hides the part: any value, even "false", under hideDescription,
			// hideTitle or hideIcon hides it.
			if (dataMap.get("hideDescription") != null) {
				descText.setVisibility(View.GONE);
			}
			
			if (dataMap.get("hideTitle") != null) {
				titleText.setVisibility(View.GONE);
			}

			// Icons are chosen by separate checks rather than an else chain, so each matching type
			// sets its drawable; unlisted types keep the layout's default icon.
			if (cellType.equals("highestRankCell")) {
				rowImage.setImageResource(R.drawable.leader_board_icon);
			}
			if (cellType.equals("highestScoresCell")) {
				rowImage.setImageResource(R.drawable.leader_board_icon);
			}
			if (cellType.equals("bestSinglePlayCell")) {
				rowImage.setImageResource(R.drawable.leader_board_icon);
			}
			if (cellType.equals("challengeCell")) {
				rowImage.setImageResource(R.drawable.brain);
				// Challenge rows show the coin badge on top of the brain icon.
				showCoinBadge(rowView);
			}
			if (cellType.equals("passPlayCell")) {
				rowImage.setImageResource(R.drawable.passplay_icon);
			}
			if (cellType.equals("prevOpponentsCell")) {
				rowImage.setImageResource(R.drawable.prev_opponent_icon);
			}
			if (cellType.equals("nickCell")) {
				rowImage.setImageResource(R.drawable.nick_match_icon);
			}
			if (cellType.equals("inviteCell")) {
				rowImage.setImageResource(R.drawable.share_icon);
			}
			if (cellType.equals("randomCell")) {
				rowImage.setImageResource(R.drawable.random_icon);
			}
			if (cellType.equals("friendCell")) {
				rowImage.setImageResource(R.drawable.prev_opponent_icon);
			}
			if (cellType.equals("howToPlayCell")) {
				rowImage.setImageResource(R.drawable.help_huge_icon);
			}
			if (cellType.equals("faqCell")) {
				rowImage.setImageResource(R.drawable.leader_board_icon);
			}
			if (cellType.equals("aboutCell")) {
				rowImage.setImageResource(R.drawable.info_icon);
			}
			if (cellType.equals("likeFacebookCell")) {
				rowImage.setImageResource(R.drawable.facebook_big_icon);
			}
			if (cellType.equals("mailCell")) {
				rowImage.setImageResource(R.drawable.envelope_icon);
			}
			if (cellType.equals("localMatchesCell")) {
				rowImage.setImageResource(R.drawable.cpu_huge_icon);
			}
			if (cellType.equals("onlineMatchesCell")) {
				rowImage.setImageResource(R.drawable.online_play_huge_icon);
			}
			if (cellType.equals("storeCell")) {
				// The store row's badge is passed to showFreeTrailBadge, which fades it out only
				// if it is fully visible.
				showFreeTrailBadge(badgeGroup);
				rowImage.setImageResource(R.drawable.bag_huge_icon);
			}
			if (cellType.equals("helpCell")) {
				rowImage.setImageResource(R.drawable.help_huge_icon);
			}
			if (cellType.equals("optionsCell")) {
				rowImage.setImageResource(R.drawable.options_huge_icon);
			}

			// get rid of shadow
			if (cellType.equals("useFacebook")) {
				// Clearing the background removes the icon's backing shape so the Facebook logo
				// shows without it.
				rowImage.setBackground(null);
				rowImage.setImageResource(R.drawable.flogo);
			}
			
			if (cellType.equals("useEmail")) {
				rowImage.setImageResource(R.drawable.email_big_icon);
			}
			
            if (cellType.equals("useApple")) {
                rowImage.setImageResource(R.drawable.sign_in_with_apple);
            }

            if (cellType.equals("accountFinderCell")) {
				// With the icon gone, the title is centred instead of starting after the image.
				rowImage.setVisibility(View.GONE);
				titleText.setGravity(Gravity.CENTER);
			}

			if (dataMap.get("fbid") != null) {
				// An avatar fetched by "fbid" replaces any type icon chosen above once the request
				// returns a URL.
				restMonkey.fetchImageURL(dataMap.get("fbid"), 100, new RestMonkeyListener() {
					public void fetchImageURLComplete(String url) {
						if (url != null) {
							gm.loadAvatar(rowImage, url, false);
						}
					}
				});
			}
			
			if (dataMap.get("hideIcon") != null) {
				rowImage.setVisibility(View.GONE);
			}
			
			return rowView;
		}
	}
	
	/**
	 * Sets the challenge row's badge to a coin image with no text, on both the badge and its
	 * shadow, and makes it fully visible.
	 */
	private void showCoinBadge(View rowView) {
		final ConstraintLayout badgeGroup = (ConstraintLayout)rowView.findViewById(R.id.cellBadgeGroup);

		// A badge already visible and opaque is left alone, so repeated calls do not reset its
		// drawables.
		if (badgeGroup.getVisibility() != View.GONE && badgeGroup.getAlpha() == 1f) {
			// already visible
			return;
		}
		
		// set icon
		TextView text = (TextView)rowView.findViewById(R.id.cellBadge);
		TextView shadow = (TextView)rowView.findViewById(R.id.cellBadgeShadow);
		
		text.setText("");
		text.setBackground(ContextCompat.getDrawable(context, R.drawable.bitcoin_menuitem));
		// A null tint mode is passed so the coin drawable is not blended with any tint mode from
		// the layout.
		text.setBackgroundTintMode(null);
		shadow.setBackground(ContextCompat.getDrawable(context, R.drawable.bitcoin_menuitem));
		
		// set alpha
		badgeGroup.setAlpha(1f);
		
		// set visible
		badgeGroup.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fills the streak badge next to the gift card and keeps it current. The next run is posted
	 * first, one hour ahead (1 × 60 × 60 × 1000 = 3,600,000 ms), so the hourly chain continues
	 * even when this run returns early, and it stops once the card is detached.
	 */
	private void isStreakActive(ImageView imageView, CardView cardView) {
		new android.os.Handler().postDelayed(
				new Runnable() {
					public void run() {
						if (cardView.isAttachedToWindow()) {
							isStreakActive(imageView, cardView);
						}
					}},
				1 * 60 * 60 * 1000);

		// The badge is looked up among the card's parent's descendants; with no ViewGroup parent
		// it stays null, and updateStreakBadge then does nothing.
		TextView streakBadge = (cardView.getParent() instanceof ViewGroup)
				? ((ViewGroup) cardView.getParent()).findViewById(R.id.streakCountBadge)
				: null;

		boolean confirmed = restMonkey.isLocallyConfirmed();
		if (!confirmed) {
			// Not logged in — no streak to track; clear the cached count and hide the badge.
			gm.upwordsPrefs.edit().remove(CACHED_STREAK_COUNT_KEY).apply();
			updateStreakBadge(streakBadge, 0);
			return;
		}

		// Populate from cache immediately while the server is asked for the current count.
		int cached = gm.upwordsPrefs.getInt(CACHED_STREAK_COUNT_KEY, 0);
		updateStreakBadge(streakBadge, cached);

		final TextView badge = streakBadge;
		// The flag false distinguishes this background check from the gift card's tap, which
		// passes true.
		restMonkey.checkStreakStatus(false, new RestMonkeyListener() {
			@Override
			public void checkStreakStatusComplete(HashMap<String, String> infoMap) {
				// A null reply, a missing "streakCount" or a non-numeric value all count as 0,
				// which is cached and hides the badge.
				int streakCount = 0;
				if (infoMap != null) {
					String s = infoMap.get("streakCount");
					if (s != null) {
						try { streakCount = Integer.parseInt(s); } catch (NumberFormatException ignored) {}
					}
				}
				// Cache the count for the next display.
				gm.upwordsPrefs.edit().putInt(CACHED_STREAK_COUNT_KEY, streakCount).apply();
				updateStreakBadge(badge, streakCount);
			}
		});
	}

	/**
	 * Posting to the badge applies the change on the UI thread whichever thread the reply arrived
	 * on. Zero or a negative count hides the badge, and 5 shows "5d".
	 */
	private void updateStreakBadge(final TextView badge, final int streakCount) {
		if (badge == null) return;
		badge.post(new Runnable() {
			public void run() {
				if (streakCount <= 0) {
					badge.setVisibility(View.GONE);
				} else {
					badge.setText(streakCount + "d");
					badge.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Fades a visible, fully opaque badge to transparent over 500 ms, then marks it GONE with
	 * alpha 0. Those are the same conditions the dynamic-ad branch checks before fading a badge
	 * in.
	 */
	private void showFreeTrailBadge(View view) {
		gm.upwordsPrefs.getBoolean("storeDisplayed", false);

		if (view.getVisibility() == View.VISIBLE && view.getAlpha() == 1f) {
        	AnimatorSet set = new AnimatorSet();
			ValueAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
			anim.setDuration(500);
			anim.setEvaluator(new FloatEvaluator());
			set.play(anim);
        	set.start();
        	
        	// The listener is added right after start on the same thread, before the animation can
        	// end, so onAnimationEnd still fires.
        	set.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// hide from screen
					view.setVisibility(View.GONE);
					view.setAlpha(0f);
        		}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationStart(Animator animation) {
				}
				
        	});
		}
	}
	
	private void sendBetaFeedbackMail() {
		// These defaults stay in the email when the package lookup fails.
		String version = "0.0";
		String build = "0";
		try {
			PackageInfo pInfo = gm.activity.getPackageManager().getPackageInfo(gm.activity.getPackageName(), 0);
			version = pInfo.versionName;
			build = pInfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// Missing preferences read as "None", and a null alias becomes empty, so the body never
		// contains the word null for these fields.
		String auth = gm.upwordsPrefs.getString("userKey", "None");
		String nick = gm.upwordsPrefs.getString("nick", "None");
		String rcAlias = gm.rc.RevCatID();
		if (rcAlias == null) rcAlias = "";

		// The body lists app version and build, login key, nickname, OS API level, device model,
		// memory class and alias, one per line, followed by a prompt for the user's own text.
		String body = "GameVer:   " + version + " (" + build + ")\n" +
				"Login:     " + auth + "\n" +
				"Nick:      " + nick + "\n" +
				"osVer:     " + Build.VERSION.SDK_INT + "\n" +
				"Device:    " + Build.MODEL + "\n" +
				"MemClass:  " + Integer.toString(gm.memoryClass) + "\n" +
				"\n" +
				"RCAlias:   " + rcAlias + "\n" +
				"\n" +
				"What's working / what's not? Suggestions welcome!\n\n\n";

		String subject = LanguageManager.getSingleton().getLocalizedString(R.string.beta_feedback_subject);
		String supportEmail = LanguageManager.getSingleton().getLocalizedString(R.string.upwords_support_email);
		// The recipient and subject are localised strings, so each language can route feedback to
		// its own address.
		gm.sendEmail(supportEmail, subject, body);
	}

}
