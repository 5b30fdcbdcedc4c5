package com.mivorio.dev603083.app845499;

final class Audio503502$17
	implements TrackInfoCallback
{

	final Audio503502 outer;
	final AudioItem audioItem;

	Audio503502$17(Audio503502 audio503502, AudioItem audioitem)
	{
		outer = audio503502;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audio503502.access$4500(outer);
		outer.trackTitle = audioItem.title;
		// A null trackinfo still shows dialog 2, with artist, album and year blank. Title and
		// description always come from audioItem.
		if (trackinfo != null)
		{
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackYear = trackinfo.year;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = audioItem.description;
		Audio503502.access$4300(outer);
		outer.showingTrackInfo = true;
		Audio503502.access$4700(outer);
		outer.showDialog(2);
	}
}
