package com.mivorio.dev603083.app845499;

import android.widget.Toast;

final class Audio503502$19
	implements Runnable
{

	final Audio503502 outer;

	Audio503502$19(Audio503502 audio503502)
	{
		outer = audio503502;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
