/*
 * Holds a priority enum that pairs each level with two constants: a NotificationCompat priority
 * for use below API 24 and a NotificationManager importance for channels. Callers pick the getter
 * that fits the API level they run on.
 */
package de.evritia.screenprotector.utils;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

public class Notification {

  /**
   * A notification's priority, before API 24 and as a channel importance from there on.
   */
  public enum Priority {
    DEFAULT(NotificationCompat.PRIORITY_DEFAULT, NotificationManager.IMPORTANCE_DEFAULT),
    LOW(NotificationCompat.PRIORITY_LOW, NotificationManager.IMPORTANCE_LOW);

    private final int below24;
    private final int aboveAnd24;

    Priority(int below24, int aboveAnd24) {
      this.below24 = below24;
      this.aboveAnd24 = aboveAnd24;
    }

    public int getBelow24() {
      return below24;
    }

    public int getAboveAnd24() {
      return aboveAnd24;
    }
  }
}
