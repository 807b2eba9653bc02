package quatezo.android.contacts;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.ecotel.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.PresenceDefinitions;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.settings.SettingsView;

public class ContactsUtility {

	private static final String LOG_TAG = "ContactsUtility";

    public String getContactFilterNames(int filter) {
		// walk the filter bits from 16 down to 1; only bits 1, 2 and 4 have names
		int filterPart = 16;
		String names = "";
		
		// The filter is consumed from the highest bit down. For example, 6 gives
		// "CORPORATE,ENTERPRISE" and 8 or 16 add nothing. Only values below 32 are handled, since
		// filterPart reaches 0 after bit 1.
		while (filter != 0) {
			if ((filter - filterPart) >= 0) {
				switch (filterPart) {
					case 1:
						if (names.equals("")) {
							names = "PRIVATE";
						} else {
							names = names + "," + "PRIVATE";
						}
						break;
					case 2:
						if (names.equals("")) {
							names = "ENTERPRISE";
						} else {
							names = names + "," + "ENTERPRISE";
						}
						break;
					case 4:
						if (names.equals("")) {
							names = "CORPORATE";
						} else {
							names = names + "," + "CORPORATE";
						}
						break;
					default:
						break;
				}
				filter = filter - filterPart;
			}
			filterPart = filterPart / 2;
		}
		return names;
	}
	
	/**
	 * @param Millis
	 * @param durationChoice
	 * @return
	 * 		Returns a duration as hours and minutes if durationChoice is set,
	 * 		otherwise the time formatted as a date
	 */
	public static String convertMillis(long Millis, boolean durationChoice) {
		String time = "";
		if (durationChoice) {
			// Days count as hours and seconds are dropped by the division. For example, 5,400,000
			// ms gives "1hr 30min " with a trailing space, and anything under a minute gives "".
			int min = (int) ((Millis / (1000 * 60)) % 60);
			int hours = (int) (Millis / (1000 * 60 * 60));
			if (hours > 0) {
				time = hours + "hr ";
			}
			if (min > 0) {
				time += min + "min ";
			}
		} else {
			/* Create a DateFormatter object for displaying date in specified format. */
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyy");

			/* Create a calendar object that will convert the date and time value in milliseconds to date. */
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(Millis);
			time = formatter.format(calendar.getTime());
		}
		return time;
	}
	
	/**
	 * @param date
	 * @return
	 * Returns the time left until the given time, with the minutes rounded
	 * up to the next multiple of five; 0 if the time has already passed.
	 */
	public static long getRoundedTime(long date) {
		long curretTimeInMillis = System.currentTimeMillis();
		int min = 0;
		int hours = 0;
		long validTime = 0;
		if (date > curretTimeInMillis) {
			long validTimeInMillis = date - curretTimeInMillis;
			min = (int) ((validTimeInMillis / (1000 * 60)) % 60);
			hours = (int) (validTimeInMillis / (1000 * 60 * 60));
			
			// Minutes are rounded up to the next multiple of five. For example, 2 h 7 min becomes
			// 2 h 10 min, so 7,800,000 is returned.
			int temp = min % 5;
			if (temp != 0) {
				temp = 5 - temp;
				temp = temp + min;
				if (min == (temp + 1)) {
					temp += 5;
				}
				min = temp;
				// A round-up to 60 rolls into the hour, so 23 h 58 min gives 24 h, which is
				// 86,400,000.
				if (min == 60) {
					hours += 1;
					min = 0;
				}
			}
			// The result is a remaining duration, not a point in time, and it is meant for
			// convertMillis with durationChoice set.
			validTime = ((hours * (1000L * 60 * 60)) + ((min * (1000 * 60))));
		}
		return validTime;
	}
	
    public static boolean isRichPresenceRed(String activity) {
        RichPresenceState richPresenceState;
        boolean isRed = false;
        if (activity != null && !activity.equals("")) {
            richPresenceState = Data.getRichPresenceState(activity);
            if (richPresenceState != null) {
                isRed = richPresenceState.isRedActivity();
            }
        }
        return isRed;
    }
    
    /**
     * For app contact lists, use the plain status color instead of the circle drawable
     */
	public static void updatePresenceViewsNoCircle(final String theirUserId, boolean considerCallState, boolean considerCustomNote,
			final TextView presence, final ImageView presenceIcon, final View presenceStatus, final View presenceLayout, 
			final ImageView callStateImage) {
		_updatePresenceViews(theirUserId, considerCallState, considerCustomNote, presence, presenceIcon, presenceStatus, presenceLayout, callStateImage, false);
	}

	/** passes presence related Views and updates them with correct status info */
	public static void updatePresenceViews(final String theirUserId, boolean considerCallState, boolean considerCustomNote,
					final TextView presence, final ImageView presenceIcon, final View presenceStatus, final View presenceLayout, 
					final ImageView callStateImage) {
		_updatePresenceViews(theirUserId, considerCallState, considerCustomNote, presence, presenceIcon, presenceStatus, presenceLayout, callStateImage, true);
	}
	
	private static void _updatePresenceViews(final String theirUserId, boolean considerCallState, boolean considerCustomNote,
			final TextView presence, final ImageView presenceIcon, final View presenceStatus, final View presenceLayout, 
			final ImageView callStateImage, boolean useCircle) {
		final PresenceInfo presenceInfo;
		String activity = "";
		Drawable keyPadIcon = null;
		int circle = -1;
		int statusDotBgColor = -1;
		int callstateicon = -1;
		boolean showPresence = true;
        RichPresenceState rpState;
        PresenceDefinitions presenceDef;
		//---------------------------
		if (theirUserId == null || theirUserId.length() == 0 || !SettingsView.isPresenceAvailable()) {
			showPresence = false;
		}
		
		// Without a network, only the own user (or a null id) is looked up. Everyone else is shown
		// as UNKNOWN.
		if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) || theirUserId == null || theirUserId.equals(UserInfo.getUserId())) {
			presenceInfo = Data.getPresence().getPresenceInfo(theirUserId);
			if (presenceInfo != null) {
				ClientLog.v(LOG_TAG, "userId="+theirUserId+" presenceFragment="+presenceInfo.getActivity()+" callState="+presenceInfo.callStatePresence);
				if (presenceInfo.registered != null) {
					if (presenceInfo.registered.equals("false")) {
	                    presenceDef = PresenceDefinitions.get("OFFLINE");
					} else {
	                    presenceDef = PresenceDefinitions.get("ONLINE");
					}
	                // set description, icon and background
	               	activity = presenceDef.getDescription();
	               	keyPadIcon = presenceDef.getDrawable();
	               	circle = presenceDef.getCircleDrawable();
	               	statusDotBgColor = presenceDef.getColor();
				}
               	// Order matters: registration sets the base, rich presence overrides icon and
               	// color, and call state below overrides both.
               	if (presenceInfo.activity.length() > 0) {
	                if (!presenceInfo.enhancedActivity.isEmpty()) {
	                    rpState = Data.getRichPresenceStateEnhanced(presenceInfo);
	                }
	                else {
	                    rpState = Data.getRichPresenceState(presenceInfo.getActivity());
	                }

                	if (rpState != null) {

	                	// set icon and background
	                	keyPadIcon = rpState.getDrawable();
	                	circle = rpState.getCircleDrawable();
	                	statusDotBgColor = rpState.getColor();
               	
	                	if (rpState.isTeamsActivity()) {
	                		activity = presenceInfo.getEnhancedActivityLocalized();
	                	} else if (presenceInfo.activityLabel != null && !presenceInfo.activityLabel.equals("")) {
	                    	
	                    	if (presenceInfo.note != null && !presenceInfo.note.equals("") && considerCustomNote) {
	                    		// use CustomNote as description
	                    		activity = presenceInfo.note;
	                    	} else {
		                    	// use activity Label as description
		                    	activity = rpState.getDescription();
	                    	}
		                }
                	}
               	
                	if (presenceInfo.validUntilMillis != null && !presenceInfo.validUntilMillis.equals("") && activity.length() > 0) {
	               		try {
	               			
	               			long timeInMillis = Long.parseLong(presenceInfo.validUntilMillis);
	               			// For activities without an end date, the rounded remaining time is
	               			// appended. For end-date activities, or with no rich presence state,
	               			// the end date is appended only while it is still in the future.
	               			boolean isValidUntilActivity = rpState != null && !rpState.isEndDateActivity();
	               			boolean validUntilActive = (
	               								(!isValidUntilActivity && timeInMillis >
	               								new Date().getTime()) || isValidUntilActivity);
	               			if (validUntilActive) {
		               			// append the remaining duration for timed activities, otherwise the end date
		               			activity +=  " " + convertMillis(isValidUntilActivity ? getRoundedTime(timeInMillis)
		               															: timeInMillis, isValidUntilActivity);
	               			}
	               			
	               		} catch (Exception e) {
	               			// A validUntilMillis that does not parse leaves the description
	               			// without any time suffix.
	               			ClientLog.e(LOG_TAG, "updatePresenceViews exception: " + e.getMessage());
	               		}
	               	}
               	}

	               	if (considerCallState && presenceInfo.isTalking()) {
	                    presenceDef = PresenceDefinitions.get("BUSY");
	                    // set icon and background
	                    activity = presenceDef.getDescription();
	                    keyPadIcon = presenceDef.getDrawable();
	                    circle = presenceDef.getCircleDrawable();
	                    statusDotBgColor = presenceDef.getColor();
	                    
	                    // The status dot keeps the BUSY color, while icon, circle and text switch
	                    // to the user's own activity. The call state image then carries the busy
	                    // signal.
	                    if (callStateImage != null && !presenceInfo.isRedState()) {
		                    /**
		                     * If user is busy in a call, use the activity icon alongwith the custom note if available.
		                     */
	                        presenceDef = PresenceDefinitions.get(presenceInfo.getActivityIcon());

	                    	/*
	                    	 * call state has priority over activity/icon, so use red background for call state image
	                    	 */
		                   	callstateicon = R.drawable.dial_button_red;
		                   	if (presenceDef != null) {

			                    if (presenceInfo.note != null && !presenceInfo.note.equals("") && considerCustomNote) {
			                    	activity = presenceInfo.note;
			                    } else {
				                    // use activity Label as description
				                   	activity= presenceDef.getDescription();
			                    }
			                    
			                    // set icon and background
			                   	keyPadIcon = presenceDef.getDrawable();
			                   	circle = presenceDef.getCircleDrawable();
		                   	}
	                    } else {
	                    	callstateicon = -1;
	                    }

               	} else if (considerCallState && presenceInfo.isRinging()) {
                    presenceDef = PresenceDefinitions.get("RINGING");
                    // set icon and background
                    activity = presenceDef.getDescription();
                    keyPadIcon = presenceDef.getDrawable();
                    circle = presenceDef.getCircleDrawable();
                    statusDotBgColor = presenceDef.getColor();
                    
               		// This works the same as the busy branch, with a yellow call state image and
               		// the RINGING color on the dot.
               		if (callStateImage != null && !presenceInfo.isRedState()) {
	                    /**
	                     * If the user's phone is ringing, use the activity icon alongwith the custom note if available.
	                     */
                        presenceDef = PresenceDefinitions.get(presenceInfo.getActivityIcon());
	                	
	                	/*
	                	 * call state has priority over activity/icon, so use yellow background for call state image
	                	 */
	                	callstateicon = R.drawable.dial_button_yellow;
	                   	if (presenceDef != null) {
	
		                    if (presenceInfo.note != null && !presenceInfo.note.equals("") && considerCustomNote) {
		                    	activity = presenceInfo.note;
		                    } else {
		                        // use activity Label as description
		                       	activity = presenceDef.getDescription();
		                    }
		                    // set icon and background
		                   	keyPadIcon = presenceDef.getDrawable();
		                   	circle = presenceDef.getCircleDrawable();
	               		}
               		} else {
                    	callstateicon = -1;
                    }
               	}
			} else {
				// There is no presence entry, so the text is empty and the layout hidden. Icon and
				// dot fall back to gone and invisible through the -1 and null defaults.
				activity = "";
				showPresence = false;
			}
		} else {
			presenceInfo = null;
            PresenceDefinitions p = PresenceDefinitions.get("UNKNOWN");
           	activity = p.getDescription();
           	keyPadIcon = p.getDrawable();
           	circle = p.getCircleDrawable();
           	statusDotBgColor = p.getColor();
		}
		
		if (presence != null) presence.setText(activity);
		if (presenceIcon != null) {
			if (keyPadIcon != null) {
				presenceIcon.setVisibility(View.VISIBLE);
				presenceIcon.setImageDrawable(keyPadIcon);
			} else {
				presenceIcon.setVisibility(View.GONE);
			}
		}
		if (presenceStatus != null) {
			// -1 means no definition supplied a color. INVISIBLE keeps the dot's space in the
			// layout.
			if (statusDotBgColor == -1) {
				presenceStatus.setVisibility(View.INVISIBLE);
			} else {
				presenceStatus.setVisibility(View.VISIBLE);
				// With useCircle set, the circle drawable resource is used; otherwise the plain
				// status color is used.
				if (useCircle)
					presenceStatus.setBackgroundResource(circle);
				else
					presenceStatus.setBackgroundColor(statusDotBgColor);
			}
		}
		if (callStateImage != null) {
			if (callstateicon == -1) {
				callStateImage.setVisibility(View.GONE);
			} else {
				callStateImage.setVisibility(View.VISIBLE);
				callStateImage.setImageResource(callstateicon);
			}	
		}
		
		if (presenceLayout != null) {
			// Views are still filled in when presence is hidden; only the enclosing layout is
			// hidden.
			presenceLayout.setVisibility(showPresence ? View.VISIBLE : View.GONE);
		}
	}
}
