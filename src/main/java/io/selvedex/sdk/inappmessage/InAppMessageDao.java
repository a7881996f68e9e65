/*
 * Keeps in-app message campaigns in a local SQLite database and picks which one to show when an
 * event fires. insertApiResponse2Table applies a server response. It rebuilds the InAppMessage,
 * Triggers and AvailableTime tables, keeps per-campaign CurrentFrequency counters across syncs,
 * and queues image downloads on a single-thread executor. There, getAndSaveImageInfo fetches each
 * image and saves it as a PNG in the app-private "imageDir" directory. getInAppMessage later walks
 * the campaigns an event triggers in priority order. It checks each one's dates, weekday and
 * minute window, orientation and frequency caps, then raises the counters of the first that passes
 * and returns it with its saved image. Image rows hold "no_image" until their download finishes,
 * so a message chosen before then carries no bitmap.
 */
package io.selvedex.sdk.inappmessage;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All reads and writes go through dbHelper. getAndSaveImageInfo, insertImage and updateImage are
 * synchronized on this instance, because downloads run on the executor thread while other calls
 * come from the caller's thread.
 */
public final class InAppMessageDao {
  /**
   * Each method asks this helper for a readable or writable database when it needs one, instead of
   * keeping a database open in a field.
   */
  public InAppMessageDatabase dbHelper;
  /**
   * Receives the checksum, minutes to expiry and response time after each sync response.
   */
  DataRegistry dataRegistry;
  /**
   * Used to reach the private "imageDir" directory, where image files are saved, loaded and
   * deleted by file name.
   */
  public Context context;

  /**
   * Single worker thread, so queued image downloads run one after another and off the thread that
   * applied the sync.
   */
  public ExecutorService executor = null;

  /**
   * Builds the helper and the download thread; SQLiteOpenHelper does not open the database until
   * the first getReadableDatabase or getWritableDatabase call.
   */
  public InAppMessageDao(Context context, DataRegistry dataRegistry) {
    dbHelper = new InAppMessageDatabase(context);
    this.dataRegistry = dataRegistry;
    this.context = context;
    executor = Executors.newSingleThreadExecutor();
  }

  /**
   * Returns the first campaign triggered by event that passes every check, or null. Campaigns are
   * tried in compareByPriority order. Each is checked for an active unavailable mark, its start
   * and end dates, a matching AvailableTime window, availability in the requested orientation and
   * its frequency caps, and a failed check moves on to the next campaign. Passing the frequency
   * step writes raised counters, so each non-null return counts as one display.
   */
  public final InAppMessage getInAppMessage(String event, boolean isPortrait) {
    InAppMessage res = null;
    // Maps campaign id to (trigger priority, LastUpdatedTime); if one campaign has several
    // matching trigger rows, the row read last overwrites the earlier ones.
    HashMap<String, Pair<Long, Long>> campaignIdHashMap = new HashMap<>();

    long triggerEventPriority;
    long triggerEventLastUpdatedTime;
    SQLiteDatabase db;
    Cursor cursor;
    String errorMessage = "No Valid InAppMessage";
    db = dbHelper.getReadableDatabase();
    // The join keeps only 'inappevent' triggers whose campaign still has an InAppMessage row, so
    // triggers of deleted campaigns are ignored.
    String campaignIdQuery =
        "SELECT Triggers.CampaignId, Triggers.Priority, InAppMessage.LastUpdatedTime " +
        "FROM Triggers " +
            "JOIN InAppMessage ON Triggers.CampaignId = InAppMessage.CampaignId " +
        "WHERE Triggers.EventName = ? AND" + " Triggers.Type = 'inappevent'";
    AbxLog.d("getCampaignIdHashMapFromTriggerEvent query:" + campaignIdQuery, true);

    cursor = db.rawQuery(campaignIdQuery, new String[]{String.valueOf(event)});
    while (cursor.moveToNext()) {
      String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
      triggerEventPriority = cursor.getLong(cursor.getColumnIndex("Priority"));
      triggerEventLastUpdatedTime = cursor.getLong(cursor.getColumnIndex("LastUpdatedTime"));
      campaignIdHashMap.put(campaignId, new Pair<>(triggerEventPriority, triggerEventLastUpdatedTime));
    }
    cursor.close();

    ArrayList<String> mCampaignHashMapKeySet = new ArrayList<>(campaignIdHashMap.keySet());
    // After sorting, the highest priority comes first, and on equal priority the most recently
    // updated campaign comes first.
    Collections.sort(mCampaignHashMapKeySet, (keyA, keyB) -> compareByPriority(campaignIdHashMap, keyA, keyB));

    for (String campaignId : mCampaignHashMapKeySet) {
      boolean isCampaignIdTimeAvailable = false;
      db = dbHelper.getReadableDatabase();
      String defaultUnavailableDay, defaultUnavailableMin;
      String query = "SELECT TimezoneOffset, TimezoneType, StartDateTime, EndDateTime, UnavailableDay, UnavailableTime FROM InAppMessage WHERE CampaignId = ?";
      cursor = db.rawQuery(query, new String[]{campaignId});
      // With no InAppMessage row, isCampaignIdTimeAvailable stays false and the check below skips
      // the campaign.
      if(cursor.moveToNext()) {
        long mStartDateTimeMillis = cursor.getLong(cursor.getColumnIndex("StartDateTime"));
        long mEndDateTimeMillis = cursor.getLong(cursor.getColumnIndex("EndDateTime"));
        String mTimezoneType = cursor.getString(cursor.getColumnIndex("TimezoneType"));
        int mTimezoneOffset = cursor.getInt(cursor.getColumnIndex("TimezoneOffset"));

        String mUnavailableDay = cursor.getString(cursor.getColumnIndex("UnavailableDay"));
        long mUnavailableTime = cursor.getLong(cursor.getColumnIndex("UnavailableTime"));
        cursor.close();

        long currentTimeMillis;
        String currentDay;
        String currentMin;
        // TimezoneType decides which clock is used. Global shifts UTC by TimezoneOffset hours,
        // Local uses the device's default zone, and any other value skips the campaign.
        if (mTimezoneType.equals("Global")) {
          Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
          SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.ENGLISH);
          sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
          currentTimeMillis = System.currentTimeMillis();
          // The weekday name comes from UTC time shifted by the offset; e.g. Monday 22:00 UTC with
          // offset 3 gives "Tue".
          currentDay = sdf.format(System.currentTimeMillis() + mTimezoneOffset * 3600 * 1000);
          // Worked example for the wrap below: 02:10 UTC with offset -5 gives (2-5)*60+10 = -170,
          // and (-170 % 1440 + 1440) % 1440 = 1270, which is 21:10. 23:30 UTC with offset 9 gives
          // 1950 % 1440 = 510, which is 08:30.
          int min = cal.get(Calendar.MINUTE);
          // Minute of the day in the campaign's timezone, wrapped into 0..1439
          currentMin = Integer.toString(((((cal.get(Calendar.HOUR_OF_DAY) + mTimezoneOffset) * 60 + min) % 1440) + 1440) % 1440);
        } else if (mTimezoneType.equals("Local")) {
          Calendar cal = Calendar.getInstance();
          // The English EE pattern gives abbreviations such as Mon, so the name compared with
          // AvailableTime.Day does not depend on the device language.
          SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.ENGLISH);
          currentTimeMillis = System.currentTimeMillis();
          currentDay = sdf.format(System.currentTimeMillis());
          int min = cal.get(Calendar.MINUTE);
          // No wrap is needed here, because HOUR_OF_DAY*60+MINUTE already lies in 0..1439.
          currentMin = Integer.toString(cal.get(Calendar.HOUR_OF_DAY) * 60 + min);
        } else {
          AbxLog.d("isCampaignIdTimeAvailable: invalid timezoneOffset: " + mTimezoneOffset, true);
          continue;
        }

        // A campaign closed for the day stays hidden for two days on the same weekday
        if (currentDay.equals(mUnavailableDay) && (mUnavailableTime + 2 * 24 * 60 * 60 * 1000) > currentTimeMillis) {
          // Example: a mark with day Tue and time T keeps the campaign skipped on a Tuesday until
          // T + 172,800,000 ms; on any other day the branch below wipes the mark.
          AbxLog.d("isCampaignIdTimeAvailable: one day close ", true);
          continue;
        } else {
          // Any stored mark is cleared by writing "" and 0 back, and this happens on every pass
          // that gets here.
          defaultUnavailableDay = "";
          defaultUnavailableMin = "0";
          updateUnavailableTime(campaignId, defaultUnavailableDay, Long.parseLong(defaultUnavailableMin));
        }

        // StartDateTime and EndDateTime are UTC epoch millis from the parse helpers. An
        // EndDateTime of 0 means no end, so only a non-zero end in the past counts.
        if(currentTimeMillis < mStartDateTimeMillis) {
          AbxLog.d("isCampaignIdTimeAvailable: currentTimeMillis is earlier than startDateTime", true);
          continue;
        } else if(mEndDateTimeMillis < currentTimeMillis && mEndDateTimeMillis != 0) {
          AbxLog.d("isCampaignIdTimeAvailable: currentTimeMillis over endDateTime", true);
          // An ended campaign is not just skipped: it is removed from every table, along with its
          // counters and image files.
          deleteCampaign(campaignId);
          continue;
        }

        // Available times store Thursday as "Thur"
        if(currentDay.equals("Thu")) {
          currentDay = "Thur";
        }
        AbxLog.d("currentDay: " + currentDay + ", currentMin: " + currentMin, true);
        // Matches a row of this campaign whose Day equals today's name with currentMin inside
        // StartMin..EndMin inclusive, or any of its rows whose Day is 'all', which matches at
        // every minute. E.g. Day 'Mon' with 540..1020 passes at currentMin 600 on a Monday.
        StringBuilder timeQuery = new StringBuilder();
        timeQuery.append("SELECT * FROM AvailableTime");
        timeQuery.append(" WHERE AvailableTime.CampaignId = ? ");

        timeQuery.append(" AND (AvailableTime.Day = '").append(currentDay).append("' ");
        timeQuery.append("AND AvailableTime.StartMin <= ").append(currentMin).append(" ");
        timeQuery.append("AND AvailableTime.EndMin >= ").append(currentMin).append(" ");

        timeQuery.append("OR AvailableTime.Day = 'all')");

        SQLiteDatabase db2 = dbHelper.getReadableDatabase();
        Cursor cursor2 = db2.rawQuery(timeQuery.toString(), new String[]{campaignId});
        // A single matching row is enough to make the campaign available now.
        if (cursor2.moveToNext()) {
          isCampaignIdTimeAvailable = true;
        }
        cursor2.close();
      } else {
        cursor.close();
        AbxLog.d("isCampaignIdTimeAvailable: campaignId dateTime inAvailable", true);
      }

      if (!isCampaignIdTimeAvailable) {
        continue;
      }

      Cursor cursor3;
      InAppMessage inAppMessage = null;
      db = dbHelper.getReadableDatabase();
      // The requested orientation must be flagged 1 in InAppMessage; otherwise no row comes back,
      // inAppMessage stays null and the campaign is skipped.
      String selection = (isPortrait) ? "CampaignId = ? AND PortraitAvailable = ? " : "CampaignId = ? AND LandscapeAvailable = ? ";
      String[] selectArgs = {
          campaignId,
          Integer.toString(1),
      };
      cursor3 = db.query(
          "InAppMessage",
          new String[]{
              "Type",
              "Layout",
              "BgStyleBgColor",
              "BgStyleOverlayColor",
              "ContentsText",
              "ContentsButtons",
              "DefaultCloseButtonColor",
              "DefaultCloseButtonBgColor",
              "StickyBannerOption"
          },
          selection,
          selectArgs,
          null,
          null,
          null
      );

      if (cursor3.moveToNext()) {
        Bitmap portraitImageBitmap = null;
        String portraitUrl = null;
        Boolean portraitIsDownload = null;
        Bitmap landscapeImageBitmap = null;
        String landscapeUrl = null;
        Boolean landscapeIsDownload = null;

        String clickAction = null;

        HashMap<String, Object> portraitMap = null;
        HashMap<String, Object> landscapeMap = null;
        // Only the requested orientation's image is loaded; the other map stays null, so its three
        // constructor arguments are null. A missing or not yet downloaded image also leaves null
        // fields, but the message is still built.
        if (isPortrait) {
          portraitMap = getImageInfo(campaignId, "portrait");
          clickAction = (portraitMap == null) ? null : (String) portraitMap.get(DataKey.CLICK_ACTION.key);
        } else {
          landscapeMap = getImageInfo(campaignId, "landscape");
          clickAction = (landscapeMap == null) ? null : (String) landscapeMap.get(DataKey.CLICK_ACTION.key);
        }

        if (portraitMap != null) {
          portraitImageBitmap = (Bitmap) portraitMap.get(DataKey.IMAGE_BITMAP.key);
          portraitUrl = (String) portraitMap.get(DataKey.IMAGE_URL.key);
          portraitIsDownload = (Boolean) portraitMap.get(DataKey.IS_DOWNLOADED.key);
        }

        if (landscapeMap != null) {
          landscapeImageBitmap = (Bitmap) landscapeMap.get(DataKey.IMAGE_BITMAP.key);
          landscapeUrl = (String) landscapeMap.get(DataKey.IMAGE_URL.key);
          landscapeIsDownload = (Boolean) landscapeMap.get(DataKey.IS_DOWNLOADED.key);
        }

        inAppMessage = new InAppMessage(
            campaignId,
            cursor3.getString(cursor3.getColumnIndex("Type")),
            cursor3.getString(cursor3.getColumnIndex("Layout")),

            portraitImageBitmap,
            portraitUrl,
            portraitIsDownload,

            landscapeImageBitmap,
            landscapeUrl,
            landscapeIsDownload,

            clickAction,

            cursor3.getString(cursor3.getColumnIndex("BgStyleBgColor")),
            cursor3.getString(cursor3.getColumnIndex("BgStyleOverlayColor")),
            cursor3.getString(cursor3.getColumnIndex("ContentsText")),
            cursor3.getString(cursor3.getColumnIndex("ContentsButtons")),
            cursor3.getString(cursor3.getColumnIndex("DefaultCloseButtonColor")),
            cursor3.getString(cursor3.getColumnIndex("DefaultCloseButtonBgColor")),
            cursor3.getString(cursor3.getColumnIndex("StickyBannerOption"))
        );
      }
      cursor3.close();

      if (inAppMessage == null) {
        AbxLog.d("getInAppMessageByCampaignId Fail, campaignId = " + campaignId, true);
        continue;
      }

      int campaignIdCurrentFrequency;
      int campaignIdLastGroupFrequency;
      boolean isFrequencyAvailable = false;
      int currentGroupCount;
      long currentGroupStart;
      int mCurrentFrequencyCapForPeriodInMinutes;
      int mCurrentFrequencyCapForPeriodPerPeriod;
      db = dbHelper.getReadableDatabase();
      // Returns a row only while the per-session counter is below FrequencyCapPerSession, or that
      // cap is 0. Otherwise isFrequencyAvailable stays false and the next campaign is tried. The
      // CurrentFrequency row is created with zeros at sync time.
      String frequencyQuery = "SELECT FrequencyLastGroupCount, FrequencyLastGroupStartTime, CurrentFrequencyCapPerSession, CurrentFrequencyCapPerUser, FrequencyCapForPeriodInMinutes, FrequencyCapForPeriodPerPeriod, FrequencyCapPerUser, CurrentFrequencyCapPerUser " +
          "FROM CurrentFrequency " +
          "JOIN InAppMessage ON CurrentFrequency.CampaignId = InAppMessage.CampaignId " +
          "WHERE CurrentFrequency.CampaignId = ? " +
          " AND (CurrentFrequency.CurrentFrequencyCapPerSession " + " < InAppMessage.FrequencyCapPerSession OR InAppMessage.FrequencyCapPerSession" + " = 0 )";
      AbxLog.d("isCampaignIdFrequencyAvailableQuery: " + frequencyQuery, true);
      cursor = db.rawQuery(frequencyQuery, new String[]{campaignId});
      if (cursor.moveToNext()) {
        currentGroupStart = cursor.getLong(cursor.getColumnIndex("FrequencyLastGroupStartTime"));
        currentGroupCount = cursor.getInt(cursor.getColumnIndex("FrequencyLastGroupCount"));
        campaignIdCurrentFrequency = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerSession"));
        // Both this value and crntFrequencyCapPerUser are read from the same per-user counter
        // column.
        campaignIdLastGroupFrequency = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerUser"));
        int crntFrequencyCapPerUser = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerUser"));
        mCurrentFrequencyCapForPeriodInMinutes = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodInMinutes"));
        mCurrentFrequencyCapForPeriodPerPeriod = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodPerPeriod"));
        int mCurrentFrequencyCapPerUser = cursor.getInt(cursor.getColumnIndex("FrequencyCapPerUser"));

        long currentTimestamp = System.currentTimeMillis();
        cursor.close();

        // When the per-user cap is reached, the campaign's message, times, triggers and images are
        // deleted, but its CurrentFrequency row is kept. A later sync then finds those counters
        // and does not reset them to zero.
        if(mCurrentFrequencyCapPerUser != 0 && crntFrequencyCapPerUser >= mCurrentFrequencyCapPerUser)  {
          AbxLog.d("isCampaignIdFrequencyAvailable: frequency perUser is invalid", true);
          deleteInAppMessages(campaignId);
          deleteAvailableTimes(campaignId);
          deleteTriggers(campaignId);
          deleteImages(campaignId);
          continue;
        } else if(mCurrentFrequencyCapForPeriodPerPeriod == 0) {
          currentGroupStart = currentTimestamp;
          currentGroupCount = currentGroupCount + 1;
          campaignIdCurrentFrequency = campaignIdCurrentFrequency + 1;
          campaignIdLastGroupFrequency = campaignIdLastGroupFrequency + 1;

          insertCurrentFrequency(campaignId, campaignIdCurrentFrequency, campaignIdLastGroupFrequency, currentGroupStart, currentGroupCount);
          AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
          isFrequencyAvailable = true;

        } else if(currentGroupStart + 1 * mCurrentFrequencyCapForPeriodInMinutes * 60 * 1000L < currentTimestamp) {
          // The last period has ended, so a new group starts now
          currentGroupStart = currentTimestamp;
          // The count restarts at 1, because this display is the first of the new period.
          currentGroupCount = 1;
          campaignIdCurrentFrequency = campaignIdCurrentFrequency + 1;
          campaignIdLastGroupFrequency = campaignIdLastGroupFrequency + 1;

          insertCurrentFrequency(campaignId, campaignIdCurrentFrequency, campaignIdLastGroupFrequency, currentGroupStart, currentGroupCount);
          AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
          isFrequencyAvailable = true;
        } else {
          // Inside the current period. E.g. with a 60-minute period, 2 per period, a group started
          // at 10:00 and a count of 2, a request at 10:30 is refused here. One after 11:00 takes
          // the branch above and starts a new group with count 1.
          if((currentGroupCount < mCurrentFrequencyCapForPeriodPerPeriod)) {
            campaignIdCurrentFrequency = campaignIdCurrentFrequency + 1;
            currentGroupCount = currentGroupCount + 1;
            campaignIdLastGroupFrequency = campaignIdLastGroupFrequency + 1;

            insertCurrentFrequency(campaignId, campaignIdCurrentFrequency, campaignIdLastGroupFrequency, currentGroupStart, currentGroupCount);
            AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
            isFrequencyAvailable = true;
          } else {
            AbxLog.d("isCampaignIdFrequencyAvailable: frequency period is invalid", true);
            continue;
          }
        }
      } else {
        cursor.close();
        AbxLog.d("isCampaignIdFrequencyAvailable: frequency perSession is invalid", true);
      }

      // Only a campaign that also wrote its counters is returned; the loop stops at the first one.
      if (isFrequencyAvailable) {
        AbxLog.d("getInAppMessageByCampaignId Success, campaignId = " + campaignId, true);
        res = inAppMessage;
        break;
      }
    }

    if (res == null) {
      AbxLog.d("getInAppMessageByCampaignId Fail, " + errorMessage, true);
    }
    return res;
  }

  /**
   * Comparator body: a larger priority sorts first, and on equal priority a larger LastUpdatedTime
   * sorts first. E.g. (5, 50) comes before (2, 100), and (3, 200) before (3, 100). A key missing
   * from the map returns 1, which places key1 after key2.
   */
  private static int compareByPriority(HashMap<String, Pair<Long, Long>> mCampaignHashMap, String key1, String key2) {
    int res;

    Pair<Long, Long> value1 = mCampaignHashMap.get(key1);
    Pair<Long, Long> value2 = mCampaignHashMap.get(key2);
    if (value1 != null && value2 != null) {
      // The boxed priorities are compared with equals here, while the < comparisons below unbox
      // them.
      if (value1.first.equals(value2.first)) {
        if (value1.second < value2.second) {
          res = 1;
        } else {
          res = -1;
        }
      } else {
        if (value1.first < value2.first) {
          res = 1;
        } else {
          res = -1;
        }
      }
    } else {
      AbxLog.e("sorMapByValue null value error", true);
      res = 1;
    }
    return res;
  }

  /**
   * Returns one campaign and orientation's image as a map of bitmap, url, downloaded flag and
   * click action. It returns null when there is no row, the download or decode fails, or the saved
   * file cannot be read. A "no_image" row is downloaded, saved and updated; otherwise the saved
   * file is loaded. The queued downloads in insertApiResponse2Table call this with
   * isFirstShowCampaign false.
   */
  public final synchronized HashMap<String, Object> getAndSaveImageInfo(String campaignId, String orientation, boolean isFirstShowCampaign) {
    SQLiteDatabase db;
    Cursor cursor;
    db = dbHelper.getWritableDatabase();
    HashMap<String, Object> imageMap = new HashMap<>();
    Bitmap bitmapImage;
    String query = "SELECT ImagePathString, ClickAction, Url, IsFirstShow FROM Image WHERE CampaignId = ? AND Orientation = ?";
    cursor = db.rawQuery(query, new String[]{campaignId, orientation});
    if (cursor.moveToNext()) {
      String imagePath = cursor.getString(cursor.getColumnIndex("ImagePathString"));
      String clickAction = cursor.getString(cursor.getColumnIndex("ClickAction"));
      String url = cursor.getString(cursor.getColumnIndex("Url"));
      Boolean isFirstShow = cursor.getInt(cursor.getColumnIndex("IsFirstShow")) == 1;
      cursor.close();
      // IS_DOWNLOADED is true right after a download in this call; otherwise it mirrors the stored
      // IsFirstShow flag.
      boolean isDownloaded = true;
      // "no_image" marks an image that has not been downloaded yet
      if (imagePath.equals("no_image")) {
        HttpURLConnection connection = null;
        bitmapImage = null;
        try {
          URL myUrl = new URL(url);
          connection = (HttpURLConnection) myUrl.openConnection();
          connection.setDoInput(true);
          connection.connect();
          InputStream input = connection.getInputStream();

          bitmapImage = BitmapFactory.decodeStream(input);
          input.close();
          // Reset so that a decode that gives no bitmap leaves imagePath null and leads to the
          // early return below.
          imagePath = null;
          if (bitmapImage != null) {
            imagePath = saveImageToInternalStorage(bitmapImage, context);
          }
        } catch (IOException e) {
          if(connection != null) {
            try {
              AbxLog.d("InAppMessageDAO getAndSaveImageInfo: httpconnection error, responsecode: " + connection.getResponseCode() + ", responseMessage: " + connection.getResponseMessage() + ", errorMessage: " + e.toString(), true);
            } catch (IOException e1) {
              AbxLog.d("InAppMessageDAO getAndSaveImageInfo IOException: " + e.getMessage(), true);
            }
          } else {
            AbxLog.d("InAppMessageDAO getAndSaveImageInfo: url.openConnection error", true);
          }
          return null;
        } finally {
          if (connection != null) {
            connection.disconnect();
          }
        }

        if(bitmapImage == null) {
          AbxLog.d("InAppMessageDAO getAndSaveImageInfo: bitmapImage is null", true);
          return null;
        }

        if (imagePath == null) {
          AbxLog.d("InAppMessageDAO getAndSaveImageInfo: bitmapImage is null", true);
          return null;
        }

        // Stores the new file name and sets IsFirstShow to the opposite of isFirstShowCampaign. A
        // background download (false) stores 1, marking an image not yet handed out; getImageInfo
        // reports it as downloaded once and then clears the flag.
        updateImage(campaignId, orientation, url, imagePath, clickAction, !isFirstShowCampaign);
      } else {
        // The local isFirstShow is read before this write, so this return reports true and every
        // later one reports false.
        if(isFirstShow && isFirstShowCampaign) {
          updateImage(campaignId, orientation, url, imagePath, clickAction, false);
        }
        bitmapImage = loadImageFromInternalStorage(context, imagePath);
        isDownloaded = isFirstShow;
      }

      if (bitmapImage == null) {
        return null;
      }

      imageMap.put(DataKey.IMAGE_BITMAP.key, bitmapImage);
      imageMap.put(DataKey.IMAGE_URL.key, url);
      imageMap.put(DataKey.IS_DOWNLOADED.key, isDownloaded);
      imageMap.put(DataKey.CLICK_ACTION.key, clickAction);
      return imageMap;
    } else {
      AbxLog.d("InAppMessage No image with campaignId = " + campaignId + ", orientation = " + orientation, true);
      cursor.close();
      return null;
    }
  }

  /**
   * Read-only counterpart used by getInAppMessage, which never downloads. It returns null while
   * the row still holds "no_image" or when the file cannot be loaded. When IsFirstShow is 1 it
   * reports IS_DOWNLOADED true and writes the flag back as 0, so only the first message built
   * after a download sees true.
   */
  private HashMap<String, Object> getImageInfo(String campaignId, String orientation) {
    SQLiteDatabase db;
    Cursor cursor;
    db = dbHelper.getWritableDatabase();
    HashMap<String, Object> imageMap = new HashMap<>();

    String query = "SELECT ImagePathString, ClickAction, Url, IsFirstShow FROM Image WHERE CampaignId = ? AND Orientation = ?";
    cursor = db.rawQuery(query, new String[]{campaignId, orientation});

    if (cursor.moveToNext()) {
      String imagePath = cursor.getString(cursor.getColumnIndex("ImagePathString"));
      String clickAction = cursor.getString(cursor.getColumnIndex("ClickAction"));
      String url = cursor.getString(cursor.getColumnIndex("Url"));
      Boolean isFirstShow = cursor.getInt(cursor.getColumnIndex("IsFirstShow")) == 1;
      cursor.close();

      Bitmap bitmapImage;
      if ("no_image".equals(imagePath)) {
        return null;
      } else {
        if(isFirstShow) {
          updateImage(campaignId, orientation, url, imagePath,clickAction, false);
        }
        bitmapImage = loadImageFromInternalStorage(context, imagePath);
      }

      if (bitmapImage == null) {
        AbxLog.d("InAppMessage getImageInfo : can not get image from internal storage", true);
        return null;
      }
      imageMap.put(DataKey.IMAGE_BITMAP.key, bitmapImage);
      imageMap.put(DataKey.IMAGE_URL.key, url);
      imageMap.put(DataKey.IS_DOWNLOADED.key, isFirstShow);
      imageMap.put(DataKey.CLICK_ACTION.key, clickAction);

      return imageMap;
    } else {
      AbxLog.d("InAppMessage No image with campaignId = " + campaignId + ", orientation = " + orientation, true);
      cursor.close();
      return null;
    }
  }

  /**
   * Deletes imageName from the private "imageDir" and returns whether File.delete succeeded. A
   * null name makes the File constructor throw NullPointerException, which is caught, so the
   * result is false. A name with no file, such as "no_image", also gives false.
   */
  public static boolean deleteImageFile(Context context, String imageName) {
    boolean isInternedStorageDeleted = false;
    ContextWrapper cw = new ContextWrapper(context);
    File directory = null;
    try {
      directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
      File path = new File(directory, imageName);
      isInternedStorageDeleted = path.delete();
    } catch(NullPointerException e) {}

    return isInternedStorageDeleted;
  }

  /**
   * Writes the bitmap as a PNG under a random UUID name in "imageDir" and returns only that name,
   * which is what ImagePathString stores; it returns null if writing fails. The quality value 100
   * is ignored for PNG, which is lossless.
   */
  private static String saveImageToInternalStorage(Bitmap bitmapImage, Context context) {
    String name = UUID.randomUUID() + ".png";
    ContextWrapper cw = new ContextWrapper(context);
    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
    File mypath = new File(directory, name);
    try(FileOutputStream fos = new FileOutputStream(mypath)) {
      bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
    } catch (Exception e) {
      AbxLog.d("saveToInternalStorage error : " + e.toString(), true);
      return null;
    }
    return name;
  }

  /**
   * Resolves name inside "imageDir" and decodes it. Any exception, including a missing file or a
   * null name, gives null, and decodeStream itself may return null for data it cannot decode.
   */
  private static Bitmap loadImageFromInternalStorage(Context context, String name) {
    Bitmap bitmap = null;
    ContextWrapper cw = new ContextWrapper(context);
    File directory = null;
    try {
      directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
      File path = new File(directory, name);
      FileInputStream fis = new FileInputStream(path);
      bitmap = BitmapFactory.decodeStream(fis);
      fis.close();
    } catch(Exception e) {
      AbxLog.d("getImageBitmapFromInternalStorage exception: " + e.toString(), true);
      return null;
    }
    return bitmap;
  }

  /**
   * Writes all four counters of a campaign as one row. CONFLICT_REPLACE makes SQLite drop any row
   * that clashes on a unique or primary key before inserting. getInAppMessage calls this to store
   * raised counters, and insertApiResponse2Table calls it to create a zero row; failures are only
   * logged.
   */
  private void insertCurrentFrequency(String campaignId, int campaignIdCurrentFrequency, int campaignIdLastGroupFrequency, long frequencyLastGroupStartTime, int frequencyLastGroupCount) {
    SQLiteDatabase db = null;
    long newRowId;
    ContentValues values;
    db = dbHelper.getWritableDatabase();
    values = new ContentValues();
    values.put("CampaignId", campaignId);
    values.put("CurrentFrequencyCapPerSession", campaignIdCurrentFrequency);
    values.put("CurrentFrequencyCapPerUser", campaignIdLastGroupFrequency);
    values.put("FrequencyLastGroupStartTime", frequencyLastGroupStartTime);
    values.put("FrequencyLastGroupCount", frequencyLastGroupCount);
    newRowId = db.insertWithOnConflict("CurrentFrequency", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    if (newRowId == -1) {
      AbxLog.d("insert to CurrentFrequencyCapTable fail", true);
    } else {
      AbxLog.d("Insert Success, newRowId in CurrentFrequencyCapTable : " + newRowId, true);
    }
  }

  /**
   * Adds one row per campaign and day name. Its minutes are minutes of the day, checked
   * inclusively against currentMin in getInAppMessage, and the day "all" matches at any minute
   * whatever its range.
   */
  private void insertAvailableTime(String campaignId, String day, int startMin, int endMin) {
    SQLiteDatabase db = null;
    long newRowId;
    ContentValues values;
    db = dbHelper.getWritableDatabase();
    values = new ContentValues();
    values.put("CampaignId", campaignId);
    values.put("Day", day);
    values.put("StartMin", startMin);
    values.put("EndMin", endMin);
    newRowId = db.insertWithOnConflict("AvailableTime", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    if (newRowId == -1) {
      AbxLog.d("insert to AvailableTimeTable fail", true);
    } else {
      AbxLog.d("Insert Success, newRowId in AvailableTimeTable : " + newRowId, true);
    }
  }

  /**
   * Creates the row that a download later fills in: every call in this class passes "no_image" as
   * localPath, and IsFirstShow starts at 0.
   */
  private synchronized void insertImage(String campaignId, String orientation, String url, String localPath, String clickAction) {
    SQLiteDatabase db = null;
    long newRowId;
    ContentValues values;
    db = dbHelper.getWritableDatabase();
    values = new ContentValues();
    values.put("CampaignId", campaignId);
    values.put("Orientation", orientation);
    values.put("Url", url);
    values.put("ImagePathString", localPath);
    values.put("ClickAction", clickAction);
    values.put("IsFirstShow", 0);
    newRowId = db.insertWithOnConflict("Image", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    if (newRowId == -1) {
      AbxLog.d("insert to ImageTable fail", true);
    } else {
      AbxLog.d("Insert Success, newRowId in ImageTable : " + newRowId, true);
    }
  }

  /**
   * Rewrites every column of the campaign's row for one orientation. A zero row count is only
   * logged, so updating a row that was deleted in the meantime does nothing.
   */
  private synchronized void updateImage(String campaignId, String orientation, String url, String localPath, String clickAction, boolean isFirstShow) {
    SQLiteDatabase db;
    ContentValues values;
    long numOfAffectedRow;
    db = dbHelper.getWritableDatabase();
    values = new ContentValues();
    values.put("CampaignId", campaignId);
    values.put("Orientation", orientation);
    values.put("Url", url);
    values.put("ImagePathString", localPath);
    values.put("ClickAction", clickAction);
    values.put("IsFirstShow", isFirstShow ? 1 : 0);

    String selection = "CampaignId = ? AND Orientation = ?";
    String[] selectionArgs = {
        campaignId, orientation
    };
    numOfAffectedRow = db.update("Image", values, selection, selectionArgs);
    if (numOfAffectedRow == 0) {
      AbxLog.d("updateImageTable Fail", true);
    }
  }

  /**
   * Applies one sync response and throws JSONException when a required key is missing, possibly
   * after some rows are already written. When status is "unchanged" or the checksum says there is
   * no active campaign, it stores only the checksum, expiry and response time and leaves the
   * tables as they are. Otherwise it clears the three campaign tables and rebuilds them from
   * in_app_messages.
   */
  public final void insertApiResponse2Table(String response) throws JSONException {
    SQLiteDatabase db;

    JSONObject obj = new JSONObject(response);

    ArrayList<String> currentCampaignIdList = new ArrayList<>();
    JSONObject dataObj = obj.getJSONObject("data");
    String status = dataObj.getString("status");
    String checksum = dataObj.getString("checksum");

    int minutesToExpiry = dataObj.getInt("minutes_to_expiry");

    if ("unchanged".equals(status) || "__no_active_campaign__".equals(checksum)) {
      if ("unchanged".equals(status)) {
        AbxLog.d("insertApiResponse2Table: inAppMessage Campaign unchanged", true);
      } else {
        AbxLog.d("insertApiResponse2Table: No Active Campaign", true);
      }
      dataRegistry.putUnit(new SettingValue(StorageKey.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, InAppMessageDao.class.getName(),true));
      dataRegistry.putUnit(new SettingValue(StorageKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, InAppMessageDao.class.getName(),true));
      dataRegistry.putUnit(new SettingValue(StorageKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, InAppMessageDao.class.getName(),true));
    } else {
      JSONArray inAppMessagesArray = dataObj.getJSONArray("in_app_messages");

      // CurrentFrequency and Image are not cleared here, so counters and downloaded files survive
      // for campaigns that stay; the rows of dropped campaigns are removed later in
      // deleteCampaignsNotIn.
      AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + dbHelper.getWritableDatabase().delete("InAppMessage", null, null), true);
      AbxLog.d("deleteTriggersTable: Deleted row count = " + dbHelper.getWritableDatabase().delete("Triggers", null, null), true);
      AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + dbHelper.getWritableDatabase().delete("AvailableTime", null, null), true);

      // Downloads are collected here and submitted only after every row is written, so each task
      // finds its "no_image" row already in place.
      final ConcurrentLinkedQueue<Runnable> downloadPool = new ConcurrentLinkedQueue<>();
      for (int i = 0; i < inAppMessagesArray.length(); i++) {
        JSONObject inAppMessageObject = inAppMessagesArray.getJSONObject(i);
        JSONObject contentsObj = inAppMessageObject.getJSONObject("contents");
        JSONObject frequencyCapObj = inAppMessageObject.getJSONObject("frequency_cap");
        JSONArray triggerArray = inAppMessageObject.getJSONArray("triggers");
        JSONArray availableTimeArray = inAppMessageObject.getJSONArray("available_time");

        long startDateTimeLongTime = parseStartDateTime(inAppMessageObject.getString("start_datetime"));
        long endDateTimeLongTime = parseEndDateTime(inAppMessageObject.optString("end_datetime"));
        long lastUpdatedDateTimeLongTime = parseLastUpdatedDateTime(inAppMessageObject.getString("last_updated_datetime"));
        // The id is recorded before the date check, so it counts as current even if parsing then
        // fails.
        currentCampaignIdList.add(inAppMessageObject.getString("campaign_id"));

        // A 0 from the start or update parser, or a -1 from the end parser, signals failure.
        // Returning here skips the remaining campaigns, the settings writes, the stale-campaign
        // cleanup and every queued download.
        if (startDateTimeLongTime == 0 || endDateTimeLongTime == -1 || lastUpdatedDateTimeLongTime == 0) {
          AbxLog.d("insertApiResponse2Table: DateTime Parse Error", true);
          return;
        }

        String campaignId = inAppMessageObject.getString("campaign_id");
        // The orientation flags come from a substring search of the array's JSON text; e.g.
        // ["portrait"] gives 1 for portrait and 0 for landscape.
        int portraitAvailable = (inAppMessageObject.getJSONArray("page_orientation").toString().contains("portrait")) ? 1 : 0;
        int landscapeAvailable = (inAppMessageObject.getJSONArray("page_orientation").toString().contains("landscape")) ? 1 : 0;

        String extAttr = (inAppMessageObject.optJSONObject("ext_attr") == null) ? null : inAppMessageObject.getJSONObject("ext_attr").toString();
        // optInt and optString give 0 and "" when a key is absent. A TimezoneType other than
        // Global or Local later makes getInAppMessage skip the campaign.
        Integer timezoneOffset = inAppMessageObject.optInt("timezone_offset");
        String timezoneType = inAppMessageObject.optString("timezone_type");
        String type = inAppMessageObject.optString("type");
        String layout = inAppMessageObject.optString("layout");
        String bgStyleBgColor = (contentsObj.optJSONObject("bg_style") == null) ? null : contentsObj.getJSONObject("bg_style").getString("bg_color");
        String bgStyleOverlayColor = (contentsObj.optJSONObject("bg_style") == null) ? null : contentsObj.getJSONObject("bg_style").getString("overlay_color");
        String contentsText = (contentsObj.optJSONObject("text") == null) ? null : contentsObj.getJSONObject("text").toString();
        String contentsButtons = (contentsObj.optJSONArray("buttons") == null) ? null : contentsObj.getJSONArray("buttons").toString();
        String defaultCloseButtonColor = (contentsObj.optJSONObject("default_close_button") == null) ? null : contentsObj.getJSONObject("default_close_button").optString("color");
        String defaultCloseButtonBgColor = (contentsObj.optJSONObject("default_close_button") == null) ? null : contentsObj.getJSONObject("default_close_button").optString("bg_color");
        String stickyBannerOption = (contentsObj.optJSONObject("sticky_banner_option") == null) ? null : contentsObj.getJSONObject("sticky_banner_option").toString();

        int frequencyCapPerSession = frequencyCapObj.getInt("per_session");
        int frequencyCapPerUser = frequencyCapObj.getInt("per_user");
        // Without per_period both period values are 0, which getInAppMessage treats as no period
        // cap.
        int frequencyCapForPeriodInMinutes = (frequencyCapObj.optJSONObject("per_period") == null) ? 0 : frequencyCapObj.getJSONObject("per_period").getInt("period_in_minutes");
        int frequencyCapForPeriodPerPeriod = (frequencyCapObj.optJSONObject("per_period") == null) ? 0 : frequencyCapObj.getJSONObject("per_period").getInt("per_period");

        db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("PortraitAvailable", portraitAvailable);
        values.put("LandscapeAvailable", landscapeAvailable);
        values.put("ExternalAttr", extAttr);
        values.put("TimezoneOffset", timezoneOffset);
        values.put("TimezoneType", timezoneType);
        values.put("Type", type);
        values.put("Layout", layout);
        values.put("BgStyleBgColor", bgStyleBgColor);
        values.put("BgStyleOverlayColor", bgStyleOverlayColor);
        values.put("ContentsText", contentsText);
        values.put("ContentsButtons", contentsButtons);
        values.put("DefaultCloseButtonColor", defaultCloseButtonColor);
        values.put("DefaultCloseButtonBgColor", defaultCloseButtonBgColor);
        values.put("StickyBannerOption",stickyBannerOption);

        values.put("FrequencyCapPerSession", frequencyCapPerSession);
        values.put("FrequencyCapPerUser", frequencyCapPerUser);
        values.put("FrequencyCapForPeriodInMinutes", frequencyCapForPeriodInMinutes);
        values.put("FrequencyCapForPeriodPerPeriod", frequencyCapForPeriodPerPeriod);
        values.put("StartDateTime", startDateTimeLongTime);
        values.put("EndDateTime", endDateTimeLongTime);
        values.put("LastUpdatedTime", lastUpdatedDateTimeLongTime);
        // Every rebuilt row starts with no unavailable mark.
        values.put("UnavailableDay", "");
        values.put("UnavailableTime", 0);
        long newRowId = db.insertWithOnConflict("InAppMessage", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId == -1) {
          AbxLog.d("Insert to InAppMessageTable fail", true);
        } else {
          AbxLog.d("Insert Success, newRowId in InAppMessageTable : " + newRowId, true);
        }

        for (int j = 0; j < triggerArray.length(); j++) {
          JSONObject triggerJsonObject = triggerArray.getJSONObject(j);
          String eventName = triggerJsonObject.getString("evt");
          // Only a leading prefix triggers the strip, but String.replace removes every occurrence.
          // E.g. "custom:purchase" is stored as "purchase", which is the name getInAppMessage
          // matches the event against.
          if (eventName.startsWith("abx:")) {
            eventName = eventName.replace("abx:", "");
          } else if (eventName.startsWith("custom:")) {
            eventName = eventName.replace("custom:", "");
          }
          String triggerType = triggerJsonObject.getString("type");
          int priority = triggerJsonObject.getInt("priority");

          db = dbHelper.getWritableDatabase();
          values = new ContentValues();
          values.put("CampaignId", campaignId);
          values.put("Type", triggerType);
          values.put("EventName", eventName);
          values.put("Priority", priority);
          newRowId = db.insertWithOnConflict("Triggers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
          if (newRowId == -1) {
            AbxLog.d("Insert to TriggersTable fail", true);
          } else {
            AbxLog.d("Insert Success, newRowId in TriggersTable : " + newRowId, true);
          }
        }
        // An empty available_time list becomes a single "all" row, so the campaign is available at
        // any time of day.
        if (availableTimeArray.length() == 0) {
          insertAvailableTime(campaignId, "all", 0, 0);
        } else {
          for (int k = 0; k < availableTimeArray.length(); k++) {
            JSONObject availableTimeObject = availableTimeArray.getJSONObject(k);
            JSONArray daysArray = availableTimeObject.getJSONArray("days");
            for (int l = 0; l < daysArray.length(); l++) {
              insertAvailableTime(
                  campaignId,
                  daysArray.getString(l),
                  availableTimeObject.getInt("start_min"),
                  availableTimeObject.getInt("end_min")
              );
            }
          }
        }

        // Counters are created only for campaigns seen for the first time, so display counts carry
        // over from earlier syncs.
        boolean isCurrentFrequencyExist = false;
        db = dbHelper.getReadableDatabase();
        String isCurrentFrequencyExistQuery = "SELECT * FROM CurrentFrequency " +
            "WHERE CampaignId = ?";
        AbxLog.d("isCurrentFrequencyExistQuery: " + isCurrentFrequencyExistQuery, true);
        Cursor cursor2 = db.rawQuery(isCurrentFrequencyExistQuery, new String[]{inAppMessageObject.getString("campaign_id")});
        if (cursor2.moveToNext()) {
          isCurrentFrequencyExist = true;
        }
        cursor2.close();

        if (!isCurrentFrequencyExist) {
          insertCurrentFrequency(campaignId, 0, 0, 0, 0);
        }

        if(portraitAvailable != 0 && contentsObj.optJSONObject("image") != null) {
          final String portraitUrl = contentsObj.getJSONObject("image").getJSONObject("url").getString("portrait");

          // getImageUrl returns "" when no row exists yet, so a new campaign's URL always differs
          // and gets a download.
          String beforeCampaignUrl = getImageUrl(inAppMessageObject.getString("campaign_id"), "portrait");
          // With the same URL, no new download is queued, and the existing row and file stay as
          // they are.
          if(!beforeCampaignUrl.equals(portraitUrl)) {
            deleteImageWithOrientation(inAppMessageObject.getString("campaign_id"), "portrait");
            // The click action is stored as JSON text, or null when absent.
            insertImage(campaignId, "portrait", portraitUrl, "no_image", (contentsObj.getJSONObject("image").optJSONObject("click_action") == null) ? null : contentsObj.getJSONObject("image").getJSONObject("click_action").toString());
            downloadPool.add(() -> downloadPortraitImage(campaignId));
          }
        }
        if(landscapeAvailable != 0 && contentsObj.optJSONObject("image") != null) {
          final String landscapeUrl = contentsObj.getJSONObject("image").getJSONObject("url").getString("landscape");
          String beforeCampaignUrl = getImageUrl(inAppMessageObject.getString("campaign_id"), "landscape");

          if(!beforeCampaignUrl.equals(landscapeUrl)) {
            deleteImageWithOrientation(inAppMessageObject.getString("campaign_id"), "landscape");
            insertImage(campaignId, "landscape", landscapeUrl, "no_image", (contentsObj.getJSONObject("image").optJSONObject("click_action") == null) ? null : contentsObj.getJSONObject("image").getJSONObject("click_action").toString());
            downloadPool.add(() -> downloadLandscapeImage(campaignId));
          }
        }
      }

      dataRegistry.putUnit(new SettingValue(StorageKey.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, InAppMessageDao.class.getName(),true));
      dataRegistry.putUnit(new SettingValue(StorageKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, InAppMessageDao.class.getName(),true));
      dataRegistry.putUnit(new SettingValue(StorageKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, InAppMessageDao.class.getName(),true));
      // Runs after the loop, so currentCampaignIdList holds every id from this response.
      deleteCampaignsNotIn(currentCampaignIdList);

      // Hands each queued task to the single-thread executor, which runs them one after another on
      // its own thread.
      while (!downloadPool.isEmpty()) {
        Runnable task = downloadPool.poll();
        executor.submit(task);
      }
    }
  }

  /**
   * Returns "" rather than null when there is no row or its Url is null, so callers can call
   * equals on the result directly.
   */
  private String getImageUrl(String campaignId, String orientation) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.query(
        "Image",
        new String[]{"Url"},
        "CampaignId = ? AND Orientation = ? ",
        new String[]{
            campaignId,
            orientation,
        },
        null,
        null,
        null
    );

    if (cursor.moveToNext()) {
      String res = cursor.getString(cursor.getColumnIndex("Url"));
      if(res != null) {
        cursor.close();
        return res;
      }

    }
    cursor.close();
    return "";
  }

  /**
   * Returns the stored file name, which may be "no_image", or null when no row exists.
   */
  private String getImagePath(String campaignId, String orientation) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.query(
        "Image",
        new String[]{"ImagePathString"},
        "CampaignId = ? AND Orientation = ? ",
        new String[]{
            campaignId,
            orientation,
        },
        null,
        null,
        null
    );

    String res;
    if (cursor.moveToNext()) {
      res = cursor.getString(cursor.getColumnIndex("ImagePathString"));
      cursor.close();
      return res;
    }
    cursor.close();
    return null;
  }

  /**
   * Background download task queued by insertApiResponse2Table; the returned map is discarded, and
   * only the saved file and updated row matter.
   */
  private void downloadLandscapeImage(String campaignId) {
    getAndSaveImageInfo(campaignId, "landscape", false);
  }

  private void downloadPortraitImage(String campaignId) {
    getAndSaveImageInfo(campaignId, "portrait", false);
  }

  /**
   * Tries the pattern with milliseconds first and then the one without; both read the text as UTC.
   * Returns epoch millis, or 0 on failure, which insertApiResponse2Table treats as a parse error.
   */
  private static long parseStartDateTime(String datetimeString) {
    SimpleDateFormat mDateFormatWithMilli = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    mDateFormatWithMilli.setTimeZone(TimeZone.getTimeZone("UTC"));

    SimpleDateFormat mDateFormatWithOutMilli = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    mDateFormatWithOutMilli.setTimeZone(TimeZone.getTimeZone("UTC"));

    long milliSeconds = 0;
    try {
      Date date = mDateFormatWithMilli.parse(datetimeString);
      if (date != null) {
        milliSeconds = date.getTime();
      }
    } catch (ParseException e) {
      try {
        Date date = mDateFormatWithOutMilli.parse(datetimeString);
        if (date != null) {
          milliSeconds = date.getTime();
        }
      } catch (ParseException e2) {
        AbxLog.w("getStartDateTimeLong: parse Error", true);
        return 0;
      }
    }
    return milliSeconds;
  }

  /**
   * Uses the same two patterns as parseStartDateTime. It returns 0 for null or for the text
   * "null", which org.json's optString gives for a JSON null, and -1 for text it cannot parse, so
   * the caller can tell a missing end date from a bad one.
   */
  private static long parseEndDateTime(String datetimeString) {
    SimpleDateFormat mDateFormatWithMilli = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    mDateFormatWithMilli.setTimeZone(TimeZone.getTimeZone("UTC"));

    SimpleDateFormat mDateFormatWithOutMilli = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    mDateFormatWithOutMilli.setTimeZone(TimeZone.getTimeZone("UTC"));

    // A missing end date means the campaign never ends
    long milliSeconds = 0;
    if(datetimeString == null || datetimeString.equals("null")) {
      return milliSeconds;
    }

    try {
      Date date = mDateFormatWithMilli.parse(datetimeString);
      if (date != null) {
        milliSeconds = date.getTime();
      }
    } catch (ParseException e) {
      try {
        Date date = mDateFormatWithOutMilli.parse(datetimeString);
        if (date != null) {
          milliSeconds = date.getTime();
        }
      } catch (ParseException e2) {
        AbxLog.w("getEndDateTimeLong: parse Error", true);
        return -1;
      }
    }
    return milliSeconds;
  }

  /**
   * Expects seven fraction digits and a literal Z; no time zone is set, so the text is read in the
   * device's default zone. The result only feeds the tie-break in compareByPriority, and 0 means
   * failure.
   */
  private static long parseLastUpdatedDateTime(String datetimeString) {
    SimpleDateFormat mDateFormatWithMicro = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.US);

    long milliSeconds = 0;
    try {
      Date date = mDateFormatWithMicro.parse(datetimeString);
      if (date != null) {
        milliSeconds = date.getTime();
      }
    } catch (ParseException e) {
      AbxLog.w("getLastUpdatedDateTimeLong: parse Error", true);
      return 0;
    }
    return milliSeconds;
  }

  /**
   * Removes the file for each orientation and then every Image row of the campaign. An orientation
   * without a row gives a null path, which deleteImageFile absorbs.
   */
  private void deleteImages(String campaignId) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    String porImagePath = getImagePath(campaignId, "portrait");
    String landImagePath = getImagePath(campaignId, "landscape");
    deleteImageFile(context, porImagePath);
    deleteImageFile(context, landImagePath);
    AbxLog.d("deleteImageTable: Deleted row count = " + db.delete("Image", "CampaignId= ?", new String[]{campaignId}), true);
  }

  /**
   * Deletes the old file first, while its name can still be read from the row, and then the row
   * itself, so a changed URL leaves no orphaned file.
   */
  private void deleteImageWithOrientation(String campaignId, String orientation) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    String imageString = getImagePath(campaignId, orientation);
    if (imageString != null) {
      boolean isInternalStorageDeleted = deleteImageFile(context, imageString);
      AbxLog.d("deleteImageTableWithOrientation: isInternalStorageDeleted" + isInternalStorageDeleted, true);
    }
    AbxLog.d("deleteImageTableWithOrientation: Deleted row count = " + db.delete("Image", "CampaignId= ? AND Orientation= ? ", new String[]{campaignId, orientation}), true);
  }

  private void deleteInAppMessages(String campaignId) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + db.delete("InAppMessage", "CampaignId= ?", new String[]{campaignId}), true);
  }

  /**
   * Scans the Image table, so it finds only campaigns that still have image rows, and calls
   * deleteCampaign for each id missing from currentIds. Because the sync already cleared
   * InAppMessage, Triggers and AvailableTime, what is left to remove here is image files and rows
   * and CurrentFrequency counters.
   */
  private void deleteCampaignsNotIn(ArrayList<String> currentIds) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery("SELECT CampaignId FROM Image", null);
    while(cursor.moveToNext()) {
      String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
      if(!currentIds.contains(campaignId)) {
        deleteCampaign(campaignId);
      }
    }
    cursor.close();
  }

  /**
   * Removes a campaign from all five tables, together with its image files. Unlike the per-user
   * cap path in getInAppMessage, this also deletes the counters.
   */
  private void deleteCampaign(String campaignId) {
    deleteInAppMessages(campaignId);
    deleteAvailableTimes(campaignId);
    deleteTriggers(campaignId);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + db.delete("CurrentFrequency", "CampaignId= ?", new String[]{campaignId}), true);
    deleteImages(campaignId);
  }

  private void deleteAvailableTimes(String campaignId) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + db.delete("AvailableTime", "CampaignId= ?", new String[]{campaignId}), true);
  }

  private void deleteTriggers(String campaignId) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    AbxLog.d("deleteTriggersTable: Deleted row count = " + db.delete("Triggers", "CampaignId= ?", new String[]{campaignId}), true);
  }

  /**
   * Sets a campaign's unavailable mark. getInAppMessage compares day with the current weekday name
   * and timeMillis plus two days with now, and calls this with "" and 0 to clear the mark.
   */
  public final void updateUnavailableTime(String campaignId, String day, long timeMillis) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("UnavailableDay", day);
    values.put("UnavailableTime", timeMillis);

    String selection = "CampaignId= ? ";
    String[] selectionArgs = {campaignId};
    db.update("InAppMessage", values, selection, selectionArgs);
  }
}
