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
		outer.cancelTrackInfoRequest();
		outer.trackInfoTitle = audioItem.title;
		// A null trackinfo still shows dialog 2, with artist, album and year blank. Title and
		// description always come from audioItem.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}
}
