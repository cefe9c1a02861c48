/*
 * Returns an id that stays the same for the life of the installation: the first call writes a
 * random UUID as UTF-8 into a file in the app's files directory, and each call then reads that
 * whole file back as the id. The static lock keeps two threads in this process from both creating
 * the file, and an IOException comes out as a RuntimeException.
 */
package me.nortavel.rad.smodel.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * An id made once per installation and kept in the app's files, for devices that give no
 * telephony id.
 */
public class Installation
{
	private static final String INSTALLATION = "INSTALLATION";

	public static synchronized String id(Context _context)
	{
		File installation = new File(_context.getFilesDir(), INSTALLATION);
		try
		{
			if (!installation.exists())
			{
				FileOutputStream out = new FileOutputStream(installation);
				out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
				out.close();
			}
			FileInputStream in = new FileInputStream(installation);
			byte[] bytes = new byte[(int) installation.length()];
			int read = 0;
			// A single read may return fewer bytes than asked for, so the loop keeps reading until
			// the buffer holds the whole file.
			while (read < bytes.length)
				read += in.read(bytes, read, bytes.length - read);
			in.close();
			return new String(bytes, "UTF-8");
		} catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
