/*
 * Defines and creates the SQLite schema for in-app message campaigns in the database file
 * "InAppMessage.db", schema version 1. onCreate builds five tables that are tied together by a
 * CampaignId text column. onUpgrade drops all of them and calls onCreate again, so a version
 * change discards every stored row. The style fields below are not read by any method in this
 * class.
 */
package io.selvedex.sdk.inappmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;

public final class InAppMessageDatabase extends SQLiteOpenHelper {
    ColorStyle messageDao = new ColorStyle();

    LayoutStyle triggerDao = new LayoutStyle();

    MessageStyle availableTimeDao = new MessageStyle();

    ButtonStyle frequencyDao = new ButtonStyle();

    ImageStyle imageDao = new ImageStyle();


    /**
     * The version 1 passed here is compared with the version stored in the file; a higher value
     * makes the framework call onUpgrade on the next open, which wipes all tables.
     */
    public InAppMessageDatabase(Context context) {
        super(context, "InAppMessage.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // UNIQUE on CampaignId allows one row per campaign in InAppMessage and CurrentFrequency.
        // Triggers, AvailableTime and Image have no such constraint, so a campaign can own several
        // rows in each of them.
        db.execSQL("CREATE TABLE IF NOT EXISTS InAppMessage " +
                "(CampaignId TEXT UNIQUE," +
                "PortraitAvailable INT," +
                "LandscapeAvailable INT," +
                "ExternalAttr TEXT," +
                "TimezoneOffset INT," +
                "TimezoneType TEXT," +
                "Type TEXT," +
                "Layout TEXT," +
                "html TEXT," +
                "BgStyleBgColor TEXT," +
                "BgStyleOverlayColor TEXT," +
                "ContentsText TEXT," +
                "ContentsButtons TEXT," +
                "DefaultCloseButtonColor TEXT," +
                "DefaultCloseButtonBgColor TEXT," +
                "StickyBannerOption TEXT," +
                "FrequencyCapPerSession INT," +
                "FrequencyCapPerUser INT," +
                "FrequencyCapForPeriodInMinutes INT," +
                "FrequencyCapForPeriodPerPeriod INT," +
                "StartDateTime INT," +
                "EndDateTime INT," +
                "LastUpdatedTime INT," +
                "UnavailableDay TEXT," +
                "UnavailableTime INT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Triggers" +
                " (CampaignId TEXT," +
                "Type TEXT," +
                "EventName TEXT, " +
                "Priority INT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS AvailableTime" +
                " (CampaignId TEXT," +
                "Day TEXT," +
                "StartMin INT," +
                "EndMin INT)");
        // Running counters live apart from the cap limits stored in InAppMessage.
        db.execSQL("CREATE TABLE IF NOT EXISTS CurrentFrequency" +
                " (CampaignId TEXT UNIQUE," +
                "CurrentFrequencyCapPerSession INT," +
                "CurrentFrequencyCapPerUser INT, " +
                "FrequencyLastGroupStartTime INT, " +
                "FrequencyLastGroupCount INT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Image" +
                " (CampaignId TEXT," +
                "Orientation TEXT," +
                "Url TEXT," +
                "ImagePathString TEXT," +
                "ClickAction TEXT," +
                "IsFirstShow INT)");

        AbxLog.d("InAppMessage Database onCreate", true);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no row migration; IF EXISTS keeps the drops from failing when a table is
        // absent, and the onCreate call below rebuilds from the single schema definition.
        db.execSQL("DROP TABLE IF EXISTS InAppMessage");
        db.execSQL("DROP TABLE IF EXISTS Triggers");
        db.execSQL("DROP TABLE IF EXISTS AvailableTime");
        db.execSQL("DROP TABLE IF EXISTS CurrentFrequency");
        db.execSQL("DROP TABLE IF EXISTS Image");
        onCreate(db);
        AbxLog.d("InAppMessage Database onUpgrade", true);
    }
}
