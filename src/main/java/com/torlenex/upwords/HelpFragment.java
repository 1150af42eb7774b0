/*
 * Runs the help and support screen: a back button plus a list whose rows are string maps keyed by
 * "cellType", with taps dispatched on that key. onCreateView inflates the layout and wires the
 * back button, then onViewCreated attaches the click listener and fills the list, both through
 * getView(). The listener reads the row maps back from the adapter by position, so buildListView's
 * row order decides what each position does. Taps open the tutorial through gm, push FAQ or About
 * fragments onto the activity, open a Twitter profile in the app or browser, or compose a support
 * email carrying version, account and device details. Navigation, preferences, memory class and
 * email sending go through the inherited gm, and rm is the shared RestMonkey singleton.
 */
package com.torlenex.upwords;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The gm object used throughout is not declared in this class, so it is inherited through
 * MyFragment.
 */
public class HelpFragment extends MyFragment {
    /**
     * Shared RestMonkey singleton; mailSupport uses it to clear the user memcache before composing
     * a support message.
     */
    public RestMonkey rm = RestMonkey.getSingleton();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no parent layout params are applied at this point; the
        // rl container below is given MATCH_PARENT in both directions explicitly.
        View v = inflater.inflate(R.layout.help_fragment, null);
        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rl);

        ViewGroup.LayoutParams lpr = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(lpr);

        ImageView backbutton = (ImageView) v.findViewById(R.id.backbutton);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow delegates to the activity's goBack, passing along the clicked
                // view.
                gm.activity.goBack(v);
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both calls look up views through getView(), which only returns the inflated view once
        // onCreateView has returned, so they run here rather than inside onCreateView.
        handleClicks();
        buildListView();
    }

    /**
     * Attaches a single item-click listener to helpList; each tap looks up its row map in the
     * adapter's values list, so position must index the same list buildListView built (for example
     * position 6 is the mailCell row).
     */
    public void handleClicks() {
        ////////////////////////////////////////////////////////////
        //   List
        ////////////////////////////////////////////////////////////
        ListView lv = (ListView) getView().findViewById(R.id.helpList);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final UpwordsListArrayAdapter upwordsListArrayAdapter = (UpwordsListArrayAdapter) parent.getAdapter();
                // The cast relies on buildListView having stored HashMap<String,String> rows in
                // the adapter; every row built there has a "cellType" key, blank spacers included.
                final HashMap<String, String> value = (HashMap<String, String>) upwordsListArrayAdapter.values.get(position);

                final String cellType = value.get("cellType");

                // Press feedback: the row shrinks to 97% at once, and a Handler created on the
                // click thread restores full size 200 ms later; the chosen action below runs
                // immediately rather than after the animation.
                view.setScaleX(0.97f);
                view.setScaleY(0.97f);
                Handler handler = new Handler();
                final Intent[] intent = {null};
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setScaleX(1.0f);
                        view.setScaleY(1.0f);
                    }
                }, 200);
                // Dispatch by cellType; blankCell and transparentLabelCell match no branch, so
                // tapping them only animates the row and prints its type.
                if(cellType.equals("howToPlayCell")) {
                    gm.showLiveHelp();
                }
                else if(cellType.equals("faqCell")) {
                    // FAQ and About are new fragment instances pushed through the activity's
                    // pushFragment, each tagged with its class name.
                    FAQFragment faqFragment = new FAQFragment();
                    gm.activity.pushFragment(faqFragment, true, "FAQFragment");
                }
                else if(cellType.equals("mailCell")) {
                    mailSupport();
                }
                else if(cellType.equals("aboutCell")) {
                    AboutFragment aboutFragment = new AboutFragment();
                    gm.activity.pushFragment(aboutFragment, true, "AboutFragment");
                }
                else if(cellType.equals("followTwitterCell")) {
                    try {
                        PackageManager packageManager = gm.activity.getPackageManager();
                        // getPackageInfo throws NameNotFoundException when the Twitter app is not
                        // installed; only whether the call succeeds matters here. Any exception
                        // sends control to the catch, which falls back to the web profile URL
                        // opened with ACTION_VIEW.
                        PackageInfo info = packageManager.getPackageInfo("com.twitter.android", 0);
                        intent[0] = new Intent("android.intent.action.VIEW", Uri.parse("twitter://user?screen_name=UpWordsApp"));
                        // FLAG_ACTIVITY_NEW_TASK is added only on the app-scheme path; the web
                        // fallback intent carries no extra flags.
                        intent[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } catch (Exception e) {
                        intent[0] = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/UpWordsApp"));
                    }
                    // Either branch leaves intent[0] non-null before it is started.
                    gm.activity.startActivity(intent[0]);
                }
                // print runs for every tap, after any action above has been started.
                print(cellType);
            }
        });
    }

    /**
     * Composes the support email that the mailCell row triggers: it first clears rm's user
     * memcache and nulls onlineGamesFragment.lastUpdate, then builds a plain-text diagnostics body
     * and hands recipient, subject and body to gm.sendEmail.
     */
    private void mailSupport() {
        rm.clearUserMemcache();
        gm.activity.onlineGamesFragment.lastUpdate = null;

        PackageManager manager = gm.activity.getPackageManager();
        // Defaults kept when the app's own package lookup fails, so the body then reads "GameVer:
        // 0.0 (0)".
        String version = "0.0";
        String versionCode = "0";
        try {
            PackageInfo info = manager.getPackageInfo(gm.activity.getPackageName(), 0);
            version = info.versionName;
            // The integer version code is turned into text by concatenation, e.g. 45 becomes "45".
            versionCode = "" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Preferences that were never stored show as "None" in the body rather than null.
        String login = 		gm.upwordsPrefs.getString("userKey", "None");
        String nick = 		gm.upwordsPrefs.getString("nick", "None");

        // Subject and recipient address both come from localized string resources through
        // LanguageManager.
        String subject = LanguageManager.getSingleton().getLocalizedString(R.string.upwords_help);
        String email1 = LanguageManager.getSingleton().getLocalizedString(R.string.upwords_support_email);
        // Every label is padded to 11 characters so values line up in one column, e.g. "osVer:
        // " followed by Build.VERSION.SDK_INT and "Device:    " followed by Build.MODEL; the
        // trailing empty line separates these from the RCAlias line.
        String buf =	"GameVer:   " + version + " (" + versionCode + ")\n"
                + "Login:     " + login + "\n"
                + "Nick:      " + nick + "\n"
                + "osVer:     " + Build.VERSION.SDK_INT + "\n"
                + "Device:    " + Build.MODEL + "\n"
                + "MemClass:  " + Integer.toString(gm.memoryClass) + "\n"
                + "\n";

        String RCalias = gm.rc.RevCatID();
        // A null from gm.rc.RevCatID() becomes an empty string, so the line reads "RCAlias: "
        // instead of "RCAlias: null".
        if(RCalias == null) {
            RCalias = "";
        }
        buf += "RCAlias: " + RCalias;
        // Three newlines close the body, leaving blank lines after the diagnostics.
        buf += "\n\n\n";

        gm.sendEmail(email1, subject, buf);
    }

    private void mailSupport_sharesheet() {
        getResources();

        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "share_email_native");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "share_email_subject");
        emailIntent.setType("message/rfc822");

        PackageManager pm = gm.activity.getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");


        Intent openInChooser = Intent.createChooser(emailIntent, "share_chooser_text");

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage matching share targets as LabeledIntents
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if(packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if(packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "share twitter");
                } else if(packageName.contains("facebook")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "share fb");
                } else if(packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "share_sms");
                } else if(packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "share_email_gmail");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "share_email_subject");
                    intent.setType("message/rfc822");
                }
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        // convert intent list to array
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(openInChooser);
    }

    private void mailSupport_1() {
        rm.clearUserMemcache();
        gm.activity.onlineGamesFragment.lastUpdate = null;

        PackageManager manager = gm.activity.getPackageManager();
        String version = "0.0";
        String versionCode = "0";
        try {
            PackageInfo info = manager.getPackageInfo(gm.activity.getPackageName(), 0);
            version = info.versionName;
            versionCode = "" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String login = 		gm.upwordsPrefs.getString("userKey", "None");
        String nick = 		gm.upwordsPrefs.getString("nick", "None");

        String buf =	"GameVer:   " + version + " (" + versionCode + ")\n"
                + "Login:     " + login + "\n"
                + "Nick:      " + nick + "\n"
                + "osVer:     " + Build.VERSION.SDK_INT + "\n"
                + "Device:    " + Build.MODEL + "\n"
                + "MemClass:  " + Integer.toString(gm.memoryClass) + "\n"
                + "\n\n";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("mailto:" + LanguageManager.getSingleton().getLocalizedString(R.string.upwords_support_email)
                + "?subject=" + LanguageManager.getSingleton().getLocalizedString(R.string.upwords_help)
                + "&body=" + buf);
        intent.setData(data);
        startActivity(intent);
    }

    private void mailSupport_old() {
        rm.clearUserMemcache();
        gm.activity.onlineGamesFragment.lastUpdate = null;

        PackageManager manager = gm.activity.getPackageManager();
        String version = "0.0";
        String versionCode = "0";
        try {
            PackageInfo info = manager.getPackageInfo(gm.activity.getPackageName(), 0);
            version = info.versionName;
            versionCode = "" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String login = 		gm.upwordsPrefs.getString("userKey", "None");
        String nick = 		gm.upwordsPrefs.getString("nick", "None");

        String buf =	"GameVer:   " + version + " (" + versionCode + ")\n"
                + "Login:     " + login + "\n"
                + "Nick:      " + nick + "\n"
                + "osVer:     " + Build.VERSION.SDK_INT + "\n"
                + "Device:    " + Build.MODEL + "\n"
                + "MemClass:  " + Integer.toString(gm.memoryClass) + "\n"
                + "\n\n";

        // build possible emailIntents
        List<Intent> emailIntents = new ArrayList<Intent>();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // find all send targets; only mail apps are kept below
        List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(emailIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (info.activityInfo.packageName.toLowerCase().contains("mail") ||
                        info.activityInfo.name.toLowerCase().contains("mail")) {
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{LanguageManager.getSingleton().getLocalizedString(R.string.upwords_support_email)});
                    intent.putExtra(Intent.EXTRA_SUBJECT, LanguageManager.getSingleton().getLocalizedString(R.string.upwords_help));
                    intent.putExtra(Intent.EXTRA_TEXT, buf);
                    intent.setPackage(info.activityInfo.packageName);
                    emailIntents.add(intent);
                }
            }
            // convert intentList to array
            if(emailIntents.size() > 0) {
                Intent openInChooser = Intent.createChooser(
                        emailIntents.remove(0), "Select app to share");
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, emailIntents.toArray(new Parcelable[]{}));
                startActivity(openInChooser);
            }
        }
    }

    /**
     * Builds the ten rows shown in helpList as string maps and installs a new
     * UpwordsListArrayAdapter over them; each call replaces the list's adapter with a fresh one.
     */
    public void buildListView() {
        //////////////////////////////////////////////////////////
        // Generate dynamic list of help&support
        //////////////////////////////////////////////////////////
        View rootView = this.getView();
        // Returns without changes when the fragment has no view, e.g. when called before
        // onCreateView or after the view is destroyed.
        if(rootView == null) return;
        PackageManager manager = gm.activity.getPackageManager();
        // Same version lookup and "0.0"/"0" fallback as mailSupport; here the values feed the
        // version label row.
        String version = "0.0";
        String versionCode = "0";
        try {
            PackageInfo info = manager.getPackageInfo(gm.activity.getPackageName(), 0);
            version = info.versionName;
            versionCode = "" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Row order fixes click positions: 0 blank, 1 howToPlay, 2 faq, 3 about, 4 and 5 blank, 6
        // mail, 7 blank, 8 version label, 9 blank. Rows holding only a cellType of blankCell act
        // as spacers.
        ArrayList<HashMap<String,String>> array = new ArrayList<>();
        HashMap<String, String> hash;

        hash = new HashMap<String, String>();
        hash.put( "cellType", "blankCell" );
        array.add(hash);


        hash = new HashMap<String, String>();
        hash.put("cellType",		"howToPlayCell");
        hash.put("title",			LanguageManager.getSingleton().getLocalizedString(R.string.tutorial_how_to_play));
        // Title-only rows carry hideDescription set to "True"; the mail row instead carries a
        // description.
        hash.put("hideDescription",	"True");
        array.add(hash);

        hash = new HashMap<String, String>();
        hash.put("cellType",		"faqCell");
        hash.put("title",			LanguageManager.getSingleton().getLocalizedString(R.string.faq));
        hash.put("hideDescription",	"True");
        array.add(hash);

        hash = new HashMap<String, String>();
        hash.put("cellType",		"aboutCell");
        hash.put("title",			LanguageManager.getSingleton().getLocalizedString(R.string.about_upwords));
        hash.put("hideDescription",	"True");
        array.add(hash);

        hash = new HashMap<String, String>();
        hash.put( "cellType", "blankCell" );
        array.add(hash);

        hash = new HashMap<String, String>();
        hash.put( "cellType", "blankCell" );
        array.add(hash);


        hash = new HashMap<String, String>();
        hash.put("cellType",		"mailCell");
        hash.put("title",			LanguageManager.getSingleton().getLocalizedString(R.string.mail_support));
        // The mail row is the single row with a description, taken from the support_email
        // resource.
        hash.put("description", 	LanguageManager.getSingleton().getLocalizedString(R.string.support_email));
        array.add(hash);

        hash = new HashMap<String, String>();
        hash.put( "cellType", "blankCell" );
        array.add(hash);

        hash = new HashMap<String, String>();
        hash.put("cellType",		"transparentLabelCell");
        // version_format receives the version name then the code as its two arguments, e.g. "0.0"
        // and "0" when the lookup failed.
        hash.put("title",			String.format(LanguageManager.getSingleton().getLocalizedString(R.string.version_format), version, versionCode));
        hash.put("hideDescription",	"True");
        array.add(hash);

        hash = new HashMap<String, String>();
        hash.put( "cellType", "blankCell" );
        array.add(hash);

        // The adapter's context comes from the same view that was null-checked at the top, so
        // getView() is non-null here.
        UpwordsListArrayAdapter listArrayAdapter = new UpwordsListArrayAdapter( getView().getContext(), array );

        ListView lv = (ListView) rootView.findViewById(R.id.helpList);
        lv.setAdapter( listArrayAdapter );

    }
}
