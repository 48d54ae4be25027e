/*
 * Copies one Play Games achievement into plain public fields, turning its last-update time from
 * milliseconds into whole seconds.
 */
package com.cytelor.marmalade.s3eGooglePlayServices2;

import com.google.android.gms.games.achievement.Achievement;

public class s3eGooglePlayAchievement
{
    public String id;
    public String name;
    public int lastUpdate;
    public String description;
    public int type;
    public int status;
    public int totalSteps;
    public int currentSteps;

	public s3eGooglePlayAchievement(Achievement ach)
	{
		id = ach.getAchievementId();
		name = ach.getName();
		description = ach.getDescription();
		type = ach.getType();
		status = ach.getState();

		// Step counts are read only for incremental achievements; for any other type both stay
		// zero.
		if (ach.getType() == Achievement.TYPE_INCREMENTAL)
		{
			currentSteps = ach.getCurrentSteps();
			totalSteps = ach.getTotalSteps();
		}

		// Integer division drops the leftover milliseconds, e.g. 1500999 ms becomes 1500.
		lastUpdate = (int)(ach.getLastUpdatedTimestamp() / 1000);
	}

}
