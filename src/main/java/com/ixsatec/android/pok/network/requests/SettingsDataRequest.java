/*
 * Builds the default list of subreddit choices, each checked, from one of two fixed name lists
 * picked by the nsfw flag, with no network access. handle fills mData, getData returns it, and
 * dispatch always reports success.
 */
package com.ixsatec.android.pok.network.requests;

import com.ixsatec.android.pok.model.SubredditChoice;
import com.ixsatec.android.pok.network.RequestSink;

import java.util.ArrayList;

public class SettingsDataRequest extends Request {

	private static final String[] sfw_subs = {
		"1000words",
		"aviation",
        "birdpics",
		"cityporn",
		"earthporn",
		"itookapicture",
		"picturechallenge",
        "wallpaper",
        "wallpapers",
        "windowshots",
		"pics",
	};
	
	private static final String[] nsfw_subs = {
		"gonewild",
		"nsfw",
		"RealGirls",
		"NSFW_GIF",
		"Boobies",
		"LegalTeens",
		"ass",
		"Amateur",
		"nsfw_gifs",
		"ginger",
		"girlsinyogapants",
		"milf",
		"OnOff",
		"randomsexiness",
		"Hotchickswithtattoos",
        "curvy",
        "GirlswithGlasses",
        "redheads",
        "gentlemanboners",
        "AsianHotties",
	};

	public boolean nsfw;
	ArrayList<SubredditChoice> mData = new ArrayList<SubredditChoice>();
	
	public ArrayList<SubredditChoice> getData() {
		return mData;
	}

	public SettingsDataRequest(boolean nsfw) {
		this.nsfw = nsfw;
	}

	@Override
	public void handle() {
		// Each call appends the full list, so handling the same request twice repeats every name.
		String[] subs;
		if(nsfw)
			subs = nsfw_subs;
		else
			subs = sfw_subs;
		
		for(int i=0;i<subs.length;i++) {
			SubredditChoice choice = new SubredditChoice();
			choice.checked = true;
			choice.display = subs[i];
			mData.add(choice);
		}
	}

	@Override
	public String hash() {
		return  "r:" + (nsfw ? "nsfw" : "sfw");
	}

	@Override
	public void dispatch(RequestSink endPoint) {
		endPoint.onRequestSuccess(this);
	}

    @Override
    public void apply(Request request) {

    }
}
