/*
 * Logs to Android when the engine's level is at least logLevel. Level 1 always logs as error;
 * others need logArea's bit in logAreas, mapping 1 to warn, 4 error, 50 info, else debug.
 */
package com.dorvira.android.model;

import android.util.Log;

import com.dorvira.android.DorviRaEngine;

public class DorviRaLog
{
  public static void log(int logArea, int logLevel, String tag, String log)
    {
    if (DorviRaEngine.engine().logLevel() >= logLevel)
      {
      if (logLevel == 1)
        Log.e(tag, log);
      else if ((DorviRaEngine.engine().logAreas() & logArea) != 0)
        {
        switch (logArea)
          {
          case 1: Log.w(tag, log); break;
          case 4: Log.e(tag, log); break;
          case 50: Log.i(tag, log); break;
          default: Log.d(tag, log);
          }
        }
      }
    }
}
