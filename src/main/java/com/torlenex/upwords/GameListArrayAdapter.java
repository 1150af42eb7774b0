/*
 * Builds the rows of a game list from a list of string maps, where each map's "cellType" picks the
 * layout: welcome, blank, create-game, label, local game, or a server game for any other type.
 * getView inflates a new row on every call and does not reuse convertView. Local and server rows
 * attach an overflow button that opens a menu through the shared GlobalMonkey. From there a
 * confirmation banner leads to deleting or editing the game, then refreshing the list.
 * convertDateString turns an epoch-seconds string into a relative age, and isEnabled makes label
 * and blank rows unclickable.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class GameListArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
	private RestMonkey rm = RestMonkey.getSingleton();

	private GlobalMonkey gm = GlobalMonkey.getSingleton();

	private final Context context;
	/**
	 * Holds the row data as a raw list, and each element is cast to HashMap<String, String> when
	 * read. The superclass is built without this list, so its own storage stays empty and getCount
	 * reads from here instead.
	 */
	public final ArrayList values;
	
	public GameListArrayAdapter(Context context, ArrayList values) {
		super(context, R.layout.game_cell_constraint);
		this.context = context;
		this.values = values;
	}
		
	protected void print(String p) {
		Log.d("upwordsLog", getClass().getSimpleName()+": "+p);
	}
	
	@Override
    public boolean isEnabled(int position)
    {
        // Every entry must carry a "cellType" key, because equals is called on its value directly.
        String cellType = (String) ((HashMap<String, String>)values.get(position)).get("cellType");
        
        if (cellType.equals("labelCell")) {
            return false;
        }
        if (cellType.equals("blankCell")) {
            return false;
        }
        return super.isEnabled(position);
    }
    
	@Override
	public int getCount() {
		// A null list yields zero rows rather than an exception.
		if (values!=null) {
			return values.size();
		}
		return 0;
	}
	
	/**
	 * For challenge dates the work is passed to GlobalMonkey with an "Ends in " prefix. Otherwise
	 * the string is read as seconds since the epoch and shown as the time elapsed until now.
	 */
	public String convertDateString(String dateIn, boolean challengeDate) {
		if (challengeDate) {
			return gm.convertChallengeDateString(dateIn,"Ends in ");
		}

		// replace removes every ".0" occurrence, so a value like "1700000000.0" becomes
		// "1700000000" before parsing as a long.
		String dateS = dateIn.replace(".0","");
		Long dateL = Long.parseLong(dateS);

		DateTime dt_now = DateTime.now();
		// Joda expects milliseconds, so the seconds value is multiplied by 1000.
		DateTime dt_then = new DateTime(dateL*1000);

		// The dayTime type has no weeks or months, so days keep counting past 7, for example 10
		// days 3 hours is shown as "10 days ago".
		Period period = new Period(dt_then, dt_now, PeriodType.dayTime());

		String days_s = "day";
		if (period.getDays()!=1) {
			days_s = "days";
		}
		String hours_s = "hr";
		if (period.getHours()!=1) {
			hours_s = "hrs";
		}
		String minutes_s = "min";
		if (period.getMinutes()!=1) {
			minutes_s = "mins";
		}

		// More than six days shows days only. One to six days adds hours, for example 2 days 5
		// hours gives "2 days 5 hrs ago". Under a day shows hours and minutes, and under an hour
		// shows minutes alone.
		if (period.getDays()>6) {
			return period.getDays() + " " + days_s + " ago";
		} else if (period.getDays()>0) {
			return period.getDays() + " " + days_s + " " + period.getHours() + " " + hours_s + " ago";
		} else if (period.getHours()>0) {
			return period.getHours() + " " + hours_s + " " + period.getMinutes() + " " + minutes_s + " ago";
		} else if (period.getMinutes()>0) {
			return period.getMinutes() + " " + minutes_s + " ago";
		}

		// Reached when less than a minute has passed. It is also reached for a future time, since
		// every period field is then zero or negative and no branch above matches.
		return LanguageManager.getSingleton().getLocalizedString(R.string.just_now);

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = null;
		final HashMap<String, String> gameObj = (HashMap<String, String>)values.get(position);
		String cellType = gameObj.get("cellType");
		String cellSize = gameObj.get("cellSize");
		
		if (cellType.equals("welcomeCell")) {
	        rowView = inflater.inflate(R.layout.welcome_cell_constraints, parent, false);
	        TextView name = (TextView) rowView.findViewById(R.id.name);
			TextView description = (TextView) rowView.findViewById(R.id.description);
			ImageView icon = (ImageView) rowView.findViewById(R.id.icon_welcome);

			// A confirmed account shows its nick and avatar, while anyone else gets the generic
			// welcome text and icon.
			if (rm.isLocallyConfirmed()) {
				name.setText("Welcome "+rm.nick+"!");
				description.setText(LanguageManager.getSingleton().getLocalizedString(R.string.view_profile));
				gm.loadAvatar(icon, gameObj.get("image"), false);
			} else {
				name.setText(LanguageManager.getSingleton().getLocalizedString(R.string.welcome));
				description.setText(LanguageManager.getSingleton().getLocalizedString(R.string.tap_to_play_online));
				icon.setImageResource(R.drawable.genavatar_icon);
			}
		} else if (cellType.equals("blankCell")) {
	        rowView = inflater.inflate(R.layout.blank_cell, parent, false);
		} else if (cellType.equals("createGameCell")) {
	        rowView = inflater.inflate(R.layout.create_game_cell, parent, false);
			ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
			icon.setImageResource(R.drawable.new_game_icon);
		} else if (cellType.equals("labelCell")) {
	        rowView = inflater.inflate(R.layout.label_cell, parent, false);
	        TextView name = (TextView) rowView.findViewById(R.id.name);
	        name.setText(gameObj.get("title"));
		} else if (cellType.equals("localGameCell")) {
			rowView = inflater.inflate(R.layout.game_cell_constraint, parent, false);
			// Looks the game up again by ID at tap time, and the tap does nothing when no local
			// game with that ID is found.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Game stuff = gm.getlocalGame(gameObj.get("gameID"));
					if (stuff!=null) {
						gm.activity.gameBoard.loadGame(stuff);
					}
				}
			});
			
			TextView name = (TextView) rowView.findViewById(R.id.name);
			TextView winLoss = (TextView) rowView.findViewById(R.id.winloss);
			TextView challenge = (TextView) rowView.findViewById(R.id.challenge);
			TextView date = (TextView) rowView.findViewById(R.id.date);
			ImageView chat = (ImageView) rowView.findViewById(R.id.chat);
			ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar);
			ImageView rankInfo = (ImageView) rowView.findViewById(R.id.rankInfo);
			// Guarded because findViewById returns null when the inflated layout has no view with
			// that id.
			if (rankInfo!=null) {
				rankInfo.setVisibility(View.GONE);
			}
			ExpandableLayout expandableLayout = (ExpandableLayout) rowView.findViewById(R.id.expandable_layout);
			if (expandableLayout!=null) {
				expandableLayout.setExpanded(false,false);
			}
			ImageButton overflow = (ImageButton) rowView.findViewById(R.id.overflow);
			
			// Local rows never show a result, chat marker or challenge marker, only the progress
			// bar.
			winLoss.setVisibility(View.GONE);
			chat.setVisibility(View.GONE);
			challenge.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			
			// The presence of a second player's name is what marks a two-player game.
			if (gameObj.containsKey("player1_name")) {
				name.setText("2 Player Game");
			} else {
				name.setText("1 Player Game");
			}

			if (gameObj.get("tilesPlayed")!=null) {
				// tilesPlayed must be an integer string, or parseInt throws NumberFormatException.
				progressBar.setProgress(Integer.parseInt(gameObj.get("tilesPlayed")));
			} else {
				progressBar.setProgress(0);
			}
			
			if (gameObj.containsKey("date")) {
				date.setText(convertDateString(gameObj.get("date"), false));
			} else {
				date.setVisibility(View.GONE);
			}

	        ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
			if (gameObj.containsKey("player1_name")) {
				// If either player is flagged as a computer, the mixed icon is used.
				// Boolean.parseBoolean treats a missing value as false.
				if (Boolean.parseBoolean(gameObj.get("player1_computerPlayer")) || Boolean.parseBoolean(gameObj.get("player0_computerPlayer"))) {
					icon.setImageResource(R.drawable.human_comp_avatar_big_icon);
				} else {
					icon.setImageResource(R.drawable.human_human_avatar_big_icon);
				}
			} else {
				icon.setImageResource(R.drawable.genavatar_icon);
			}
			
			overflow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// Button 1 is delete and button 2 is cancel. Delete opens a confirmation
						// banner that removes the game on ok. The list refreshes when the banner
						// hides, whether ok or cancel was chosen.
						MyMenuFragment menu = gm.menu("left",LanguageManager.getSingleton().getLocalizedString(R.string.options), null, 0,0, new MyMenuListener() {
							@Override
							public void button1(String value) {
								gm.banner("left",LanguageManager.getSingleton().getLocalizedString(R.string.alert),LanguageManager.getSingleton().getLocalizedString(R.string.delete_game_question),true, false, 0, 0, 2, new MyDialogListener() {
									@Override
									public void ok(String value) {
										gm.deleteLocalGame(gameObj.get("gameID"));
									}
									@Override
									public void cancel(String value) {}
									@Override
									public void onDialogHidden() {
										gm.refreshGames();
									}
								});
							}
							@Override
							public void button2(String value) {}
							@Override
							public void button3(String value) {}
							@Override
							public void onDialogHidden() {
								print("hide");
							}
						});
						menu.button1Title = LanguageManager.getSingleton().getLocalizedString(R.string.delete_game);
						menu.button2Title = LanguageManager.getSingleton().getLocalizedString(R.string.cancel);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Checked last, so the global setting overrides the visibility set earlier in this
			// branch.
			if (!gm.showGameProgressBar()) {
				progressBar.setVisibility(View.GONE);
			}
		} else {
			//server game cell (regular)
			rowView = inflater.inflate(R.layout.game_cell_constraint, parent, false);
			
			// Server rows read nick, computerChallenge, date, tilesPlayed, chat, gameFinished,
			// recipientAccepted, editButton, gameID and image. The keys that are compared with
			// equals or parsed must be present.
			TextView name = (TextView) rowView.findViewById(R.id.name);
			TextView winLoss = (TextView) rowView.findViewById(R.id.winloss);
			TextView challenge = (TextView) rowView.findViewById(R.id.challenge);
			TextView date = (TextView) rowView.findViewById(R.id.date);
			ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar);
			ImageButton overflow = (ImageButton) rowView.findViewById(R.id.overflow);
			
			progressBar.setVisibility(View.VISIBLE);
			challenge.setVisibility(View.GONE);
			
			name.setText(gameObj.get("nick"));
			
			if (gameObj.get("computerChallenge").equals("True")) {
				date.setText(convertDateString(gameObj.get("computerChallengeEndDate"), true));
			} else {
				date.setText(convertDateString(gameObj.get("date"), false));
			}
			
			overflow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						MyMenuFragment menu = gm.menu("left",LanguageManager.getSingleton().getLocalizedString(R.string.options), null, 0,1, new MyMenuListener() {
							@Override
							public void button1(String value) {
								// For challenge games, button 1 opens the leaderboard for this
								// game's ID.
								if (gameObj.get("computerChallenge").equals("True")) {
									gm.viewChallengeLeaderboardWithChallengeID(gameObj.get("gameID"));
								}
							}
							@Override
							public void button2(String value) {
								// The banner text fills the localized game_with_user format with
								// the edit action first and the opponent's nick second.
								gm.banner("left",LanguageManager.getSingleton().getLocalizedString(R.string.alert),String.format(LanguageManager.getSingleton().getLocalizedString(R.string.game_with_user),gameObj.get("editButton"),gameObj.get("nick")),true, false, 0, 0, 2, new MyDialogListener() {
									@Override
									public void ok(String value) {
										// Sends the action and game ID to the server. The list is
										// refreshed on completion whatever the success flag says,
										// and a non-null error is shown to the user.
										rm.editGame(gameObj.get("editButton"),gameObj.get("gameID"),new RestMonkeyListener() {
											@Override
											public void editGameComplete(boolean success) {
												gm.refreshGames();
											}
											@Override
											public void foundError(String error) {
												if (error!=null) {
													rm.displayError(error,"left");
												}
											}
										});
									}
									@Override
									public void cancel(String value) {}
									@Override
									public void onDialogHidden() {}
								});
							}
							@Override
							public void button3(String value) {}
							@Override
							public void onDialogHidden() {
								print("hide");
							}
						});
						if (gameObj.get("computerChallenge").equals("True")) {
							menu.button1Title = LanguageManager.getSingleton().getLocalizedString(R.string.show_leaderboard);
						} else {
							menu.button1Title = LanguageManager.getSingleton().getLocalizedString(R.string.user_stats);
						}
						// The second button's label comes from the server's editButton action,
						// localized when it is a known one.
						menu.button2Title = getLocalizedGameAction(gameObj.get("editButton"));
						menu.button3Title = LanguageManager.getSingleton().getLocalizedString(R.string.cancel);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			progressBar.setProgress(Integer.parseInt(gameObj.get("tilesPlayed")));
			
			if (gameObj.get("chat").equals("False")) {
				ImageView chat = (ImageView) rowView.findViewById(R.id.chat);
				chat.setVisibility(View.GONE);
			}
			if (gameObj.get("gameFinished").equals("False")) {
				winLoss.setVisibility(View.GONE);

			} else {
				// score0 is this player's score and score1 the opponent's. A resignation decides
				// the result before the scores are compared, so theyResigned with 50 against 120
				// still shows WIN.
				int pointsTheir = Integer.parseInt(gameObj.get("score0"));
				int pointsOpp = Integer.parseInt(gameObj.get("score1"));

				String winLossStr = "";
				if (gameObj.get("theyResigned").equals("True")) {
					winLossStr = "WIN";
				} else if (gameObj.get("youResigned").equals("True")) {
					winLossStr = "LOSS";
				} else if (pointsTheir>pointsOpp) {
					winLossStr = "WIN";
				} else if (pointsTheir<pointsOpp) {
					winLossStr = "LOSS";
				} else if (pointsTheir==pointsOpp) {
					winLossStr = "TIE";
				}

				winLoss.setText(winLossStr);
				// A finished game has no progress left to show.
				progressBar.setVisibility(View.GONE);
			}

			// An invitation the recipient has not accepted hides the progress bar even for an
			// unfinished game.
			if (gameObj.get("recipientAccepted").equals("False")) {
				progressBar.setVisibility(View.GONE);

			}
			if (gameObj.get("computerChallenge").equals("True")) {
				challenge.setVisibility(View.VISIBLE);
			}

			ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
			gm.loadAvatar(icon, gameObj.get("image"), false);

			if (!gm.showGameProgressBar()) {
				progressBar.setVisibility(View.GONE);
			}
		}
		return rowView;
	}

	/**
	 * Known actions map to localized labels, a null action gives an empty label, and any other
	 * value is used as is with " Game" appended, so "Archive" becomes "Archive Game".
	 */
	private String getLocalizedGameAction(String action) {
		if (null == action) {
			return "";
		}
		switch (action) {
			case "Delete":
				return LanguageManager.getSingleton().getLocalizedString(R.string.delete_game);
			case "Hide":
				return LanguageManager.getSingleton().getLocalizedString(R.string.hide_game);
			case "Resign":
				return LanguageManager.getSingleton().getLocalizedString(R.string.resign_game);
			default:
				return action + " Game";
		}
	}
}
