package com.mivorio.dev603083.app845499;

final class Audio503502$18
	implements Runnable
{

	final Audio503502 outer;
	final AudioItem audioItem;

	Audio503502$18(Audio503502 audio503502, AudioItem audioitem)
	{
		outer = audio503502;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.resetTrackInfoDialog();
		// Fills the same fields as the null-trackinfo case, then shows dialog 2.
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
