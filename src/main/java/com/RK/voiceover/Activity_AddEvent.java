/*
 * Builds a calendar event from a form of date, time, title, description and notification views,
 * inserts it through the calendar provider, and can schedule a broadcast alarm ahead of its start.
 * The date and time pickers write shared start and stop fields (year, zero-based month, day, hour,
 * minute), checkDateValidity compares them, and addEvent turns them into DTSTART and DTEND.
 * validStopDate carries the check's result from the stop pickers to the save. An "EventID" extra
 * above zero makes onCreate fill some views from an existing event through editEvent.
 * CalendarContentResolver looks up the primary calendar id that both the insert and that lookup
 * use.
 */
package com.RK.voiceover;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.RK.voiceover.dialog.Notification;
import com.RK.voiceover.utility.vo_utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class Activity_AddEvent extends AppCompatActivity {

    private final static String TAG = "Activity_AddEvent";

    private TextView fromDate, fromTime, toDate, toTime, eventSave;
    private EditText eventTitle , eventDescription;
    private ImageView mGetPlace;
    private ImageButton eventCancel;
    private Switch allDaySwitch;
    /**
     * mEventStartDate holds the millis of the last picked date; stopDatePickerDialog uses it as
     * the earliest date its picker allows.
     */
    long mEventEndDate,mEventStartDate,mEventEndTime,
                    mEventStartTime;
    private TextView mNotification;
    /**
     * Minutes between the alarm and the event start, set by notificationDailog and read by
     * addEvent; -1 means no alarm is scheduled.
     */
    private long notifybefore = -1;
    /**
     * Assigned in onCreate from the layout, then handed to the support action bar.
     */
    public static Toolbar toolbar;

    public int startDay, endDay, startTime, endTime;
    public long startMillis, endMillis;

    /**
     * Shared by the pickers, checkDateValidity and addEvent. Months are zero-based as in
     * Calendar.MONTH and hours run 0 to 23. Day and hour can go one past their range (see the
     * all-day and start-time pickers), which the lenient Calendar in addEvent rolls over.
     */
    private int mStartHour,mStopHour,mStartMinute,mStopMinute,mStartYear, mStartMonth,
            mStartDay,mStopYear, mStopMonth,
            mStopDay;



    /**
     * Starts true, so a form whose stop pickers were never used saves. Only the stop date and stop
     * time pickers run checkDateValidity, so the flag reflects the fields as they stood at the
     * last stop pick.
     */
    private boolean validStopDate = true;
    /**
     * Handles the two views in the custom toolbar. On save, resetData has to stay after addEvent,
     * because addEvent reads the same start fields that resetData zeroes. It runs only when the
     * save finished the screen, so a refused save keeps the picked fields.
     */
    private View.OnClickListener mOptionMenuSelected = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.eventCancel:
                    final Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    resetData();
                    finish();
                    break;
                case R.id.eventSave:
                    addEvent();
                    if (isFinishing()) resetData();
                    break;
            }
        }
    };

    /**
     * Routes clicks from the notification label and the four date and time labels to the dialog
     * that edits each one.
     */
    private View.OnClickListener mEventBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.eventNotification:
                    notificationDailog();
                    break;
                case R.id.fromDate:
                    startDatePickerDialog();
                    break;
                case R.id.toDate:
                    stopDatePickerDialog();
                    break;
                case R.id.fromTime:
                    startTimePickerDialog();
                    break;
                case R.id.toTime:
                    stoptTimepickerDialog();
                    break;

            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_event);

        // Attaches the keyboard-hiding touch listener to every non-EditText view in the layout
        // tree.
        View event_layout = findViewById(R.id.activity_add_event);
        setupUI(event_layout);

        fromDate = (TextView) findViewById(R.id.fromDate);
        fromTime = (TextView) findViewById(R.id.fromTime);
        toDate = (TextView) findViewById(R.id.toDate);
        toTime = (TextView) findViewById(R.id.toTime);
        allDaySwitch = (Switch) findViewById(R.id.alldaySwitch);
        eventTitle = (EditText)findViewById(R.id.eventName);
        eventDescription =  (EditText) findViewById(R.id.eventDescription);
        mNotification = (TextView)findViewById(R.id.eventNotification);
        mGetPlace = (ImageView) findViewById(R.id.getPlace);

        // The toolbar shows only an inflated custom view holding the cancel and save controls.
        toolbar = (Toolbar)findViewById(R.id.addEventToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.option_menu_add_event, null);
        getSupportActionBar().setCustomView(v);
        // setDisplayOptions with a single flag replaces all display options, so only the custom
        // view stays shown.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        eventCancel = (ImageButton)v.findViewById(R.id.eventCancel);
        eventSave = (TextView)v.findViewById(R.id.eventSave);
        eventCancel.setOnClickListener(mOptionMenuSelected);
        eventSave.setOnClickListener(mOptionMenuSelected);

        fromDate.setOnClickListener(mEventBtnClicked);
        fromTime.setOnClickListener(mEventBtnClicked);
        toDate.setOnClickListener(mEventBtnClicked);
        toTime.setOnClickListener(mEventBtnClicked);


        // Both date labels start at today in the fixed English pattern: short weekday, unpadded
        // day, short month, four-digit year.
        Date newDate = new Date();
        String newDate1 = new SimpleDateFormat("EEE, d MMM yyyy", Locale.ENGLISH).format(newDate);
        fromDate.setText(newDate1);
        toDate.setText(newDate1);
        GregorianCalendar calDate = new GregorianCalendar();
        // Makes today the earliest date the stop date picker allows until a date is picked.
        mEventStartDate = calDate.getTimeInMillis();
        // The start and end fields hold what the labels show, so an untouched form saves now.
        mStartYear = mStopYear = calDate.get(Calendar.YEAR);
        mStartMonth = mStopMonth = calDate.get(Calendar.MONTH);
        mStartDay = mStopDay = calDate.get(Calendar.DAY_OF_MONTH);
        mStartHour = mStopHour = calDate.get(Calendar.HOUR_OF_DAY);
        mStartMinute = mStopMinute = calDate.get(Calendar.MINUTE);

        Date newTime = new Date();
        // The "h:mm a" pattern always gives a 12-hour label in the default locale, even when the
        // time pickers use a 24-hour clock.
        String newTime1 = new SimpleDateFormat("h:mm a").format(newTime);
        fromTime.setText(newTime1);
        fromTime.setTextColor(-16777216);
        toTime.setText(newTime1);


        // Only the time views' visibility changes. The hour and minute fields keep their values,
        // and addEvent still uses them.
        allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    fromTime.setVisibility(View.GONE);
                    toTime.setVisibility(View.GONE);
                }else {
                    fromTime.setVisibility(View.VISIBLE);
                    toTime.setVisibility(View.VISIBLE);
                }
            }
        });
        mGetPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mNotification.setOnClickListener(mEventBtnClicked);

        // getLongExtra returns 0 when the extra is absent, so a plain launch skips editEvent.
        // editEvent only fills views, and saving still goes through addEvent's insert.
        Long eventID = getIntent().getLongExtra("EventID", 0);
        if(eventID > 0){
            editEvent(eventID);
        }
    }

    /**
     * Walks the view tree depth-first and gives each non-EditText view a touch listener that hides
     * the soft keyboard. Skipping EditText views keeps the keyboard up while typing in them.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    vo_utilities.hideSoftKeyboard(Activity_AddEvent.this);
                    // Returning false leaves the touch unconsumed, so the view's own click
                    // handling still runs.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }

    }

    /**
     * Inserts the event built from the start and end fields the pickers fill in, then sets an alarm
     * before its start unless no notification is chosen. A failed order check shows a dialog and
     * leaves the screen open.
     */
    public void addEvent() {
        // A refused save shows a Notification dialog fragment and inserts nothing. The screen
        // stays open, so the picked fields are kept.
        if (validStopDate == false) {
            FragmentManager fm = getSupportFragmentManager();
            Notification
                    .newInstance("Change the start time to be before the end of the event")
                    .show(fm, "VoiceOver Session");
        }else{
            // The primary calendar's id, or 1 when no calendar row is marked primary.
            CalendarContentResolver calId = new CalendarContentResolver(getApplication());
            long calendarId = calId.getPrimaryCalendarID();
            TimeZone timeZone = TimeZone.getDefault();

            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            // set(year, month, day, hour, minute) leaves the seconds and millis of the moment
            // getInstance was called. A save made at 10:15:42.300 with a 14:00 start stores
            // 14:00:42.300.
            Calendar cal = Calendar.getInstance();
            cal.set(mStartYear, mStartMonth, mStartDay,
                    mStartHour, mStartMinute);
            long startTime = cal.getTimeInMillis();
            values.put(CalendarContract.Events.DTSTART, startTime);

            Calendar calEndTime = Calendar.getInstance();
            // DTEND is the end the form shows. The lenient Calendar rolls day 31 + 1 over to the
            // 1st of the next month.
            calEndTime.set(mStopYear, mStopMonth, mStopDay,
                    mStopHour, mStopMinute);
            values.put(CalendarContract.Events.DTEND, calEndTime.getTimeInMillis());
            // An empty title is stored as a null TITLE rather than an empty string.
            if (!eventTitle.getText().toString().equals(""))
                values.put(CalendarContract.Events.TITLE, eventTitle.getText()
                        .toString());
            else
                values.put(CalendarContract.Events.TITLE, (String) null);
            values.put(CalendarContract.Events.DESCRIPTION, eventDescription.getText().toString());

            // The organizer is a fixed string, and the event time zone is the device default
            // zone's id.
            values.put(CalendarContract.Events.ORGANIZER, "VoiceOver");
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());

            // Without WRITE_CALENDAR the method returns before inserting. No result is set and the
            // screen stays open.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            // get the event ID that is the last element in the Uri
            long eventID = Long.parseLong(uri.getLastPathSegment());


            Intent alarmIntent = new Intent(this, ReminderBroadcastReceiver.class);
            alarmIntent.setAction("android.intent.action.NOTIFY");
            // The request code 111, the action and the immutable flag are fixed, so every save
            // gets the same PendingIntent back. Setting an alarm with it replaces any alarm set
            // earlier from this screen.
            // Android 12 and later refuse a mutability flag of 0.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 111, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // notifybefore is in minutes, so 15 gives 15 × 60,000 = 900,000 ms before the start.
            // The product is long because notifybefore is long.
            long millis = startTime - (notifybefore * (1000*60));
            long setTime;
            // A negative time is clamped to 0, and the notification label turns red.
            if(millis < 0 )
                setTime = 0;
            else
                setTime = millis;
            if(millis < 0 )
                mNotification.setTextColor(Color.RED);
            // Type 0 is AlarmManager.RTC_WAKEUP, so setTime is wall-clock millis. With
            // notifybefore at -1 no alarm is set, but the save still finishes.
            if (notifybefore >= 0) alarmMgr.set(0, setTime, pendingIntent);
            // -1 is Activity.RESULT_OK.
            setResult(-1,new Intent());
            finish();
        }
    }


    /**
     * Reads the calendars table through the app's ContentResolver. The code reads columns by
     * position, so FIELDS must keep its order: 0 name, 1 display name, 2 primary flag, 3 id.
     */
    public class CalendarContentResolver {

        ContentResolver contentResolver;
        public final String[] FIELDS = {
                CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.IS_PRIMARY,
                CalendarContract.Calendars._ID
        };
        /**
         * Queried with no selection, so every calendar row the provider returns is read.
         */
        public final Uri CALENDAR_URI = Uri.parse("content://com.android.calendar/calendars");

        /**
         * A field, not a local, so repeated getCalendars calls add to the same set, and duplicate
         * display names collapse into one entry.
         */
        Set<String> calendars = new HashSet<>();

        public CalendarContentResolver(Context context) {
            contentResolver = context.getContentResolver();
        }

        /**
         * Adds each row's display name to the shared set and returns that set. Only AssertionError
         * is caught, so any other exception from the cursor reaches the caller.
         */
        public Set<String> getCalendars() {

            Cursor calendars_cursor = contentResolver.query( CALENDAR_URI, FIELDS, null, null, null);

            try {
                if (calendars_cursor.getCount() > 0) {
                    while (calendars_cursor.moveToNext()) {
                        String calId = calendars_cursor.getString(0);
                        String calDisplayName = calendars_cursor.getString(1);
                        calendars.add(calDisplayName);
                    }
                }
            } catch (AssertionError ex) {
            }

            return calendars;
        }

        /**
         * Returns the _ID of the first row whose IS_PRIMARY reads "1". An empty result or no
         * primary row leaves the default of 1.
         */
        public long getPrimaryCalendarID(){
            long defaultID = 1;
            Cursor calendars_cursor = contentResolver.query( CALENDAR_URI, FIELDS, null, null, null);

            try {
                if (calendars_cursor.getCount() > 0) {
                    while (calendars_cursor.moveToNext()) {
                        String calDisplayName = calendars_cursor.getString(1);
                        String isPrimary = calendars_cursor.getString(2);
                        if(isPrimary!= null && isPrimary.equals("1")){
                            defaultID = calendars_cursor.getLong(3);
                            break;
                        }
                    }
                }
            } catch (AssertionError ex) {
                Log.e(TAG, "Calender Exception "+ex);
            }
            return defaultID;
        }

    }

    /**
     * Looks up the event by id within the primary calendar only, so an event in another calendar
     * matches nothing and the form stays as onCreate set it. Only the views change here; the start
     * and stop fields keep their values.
     */
    public void editEvent(Long eventID) {

        // Run query
        ContentResolver cr = getContentResolver();

        String[] projection = new String[] { CalendarContract.Events.CALENDAR_ID,CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,CalendarContract.Events.DTSTART,CalendarContract.Events.DTEND,
                CalendarContract.Events.ALL_DAY,CalendarContract.Events.EVENT_LOCATION,CalendarContract.Events._ID,
                CalendarContract.Events.ORGANIZER};
        String selection = "((" + CalendarContract.Events.CALENDAR_ID + " = ?)"
                + " AND (" + CalendarContract.Events._ID + " = ? ))";
        // The calendar id and event id go in as bound string arguments matching the two ?
        // placeholders.
        String[] selectionArgs = { "" + new CalendarContentResolver(getApplication()).getPrimaryCalendarID(), ""+eventID };

        // Without READ_CALENDAR nothing is queried and the form keeps its defaults.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Cursor c = null;
        c = cr.query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);

        // The selection includes _ID, so at most one row is expected. Each row read overwrites the
        // same views.
        while (c.moveToNext()) {
            eventTitle.setText(c.getString(1));
            eventDescription.setText(c.getString(2));
            String allday = c.getString(5);
            // A null ALL_DAY value counts as all-day. Otherwise only "1" checks the switch.
            boolean isChecked = true;
            if (allday != null) {
                isChecked = allday.equals("1");
            }
            allDaySwitch.setChecked(isChecked);
            // Sets visibility directly as well, matching what the switch listener does.
            if (isChecked) {
                fromTime.setVisibility(View.GONE);
                toTime.setVisibility(View.GONE);
            }else{
                fromTime.setVisibility(View.VISIBLE);
                toTime.setVisibility(View.VISIBLE);
            }
            // DTSTART and DTEND are epoch millis. Only the date labels are refreshed from them,
            // not the time labels.
            Long stime = c.getLong(3);
            Long etime = c.getLong(4);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(stime);
            String newDate1 = new SimpleDateFormat("EEE, d MMM yyyy",
                    Locale.ENGLISH).format(calendar.getTime());
            fromDate.setText(newDate1);
            calendar.setTimeInMillis(etime);
            newDate1 = new SimpleDateFormat("EEE, d MMM yyyy",
                    Locale.ENGLISH).format(calendar.getTime());
            toDate.setText(newDate1);
        }
        return;
    }

    /**
     * Zeroes the start and stop fields and mEventStartDate. validStopDate and notifybefore are
     * left as they are.
     */
    private void resetData() {
        mEventStartDate = 0;
        mStartMinute = mStartHour = mStartDay =
                mStartMonth = mStartYear = 0;
        mStopMinute = mStopHour = mStopDay =
                mStopMonth = mStopYear = 0;
    }

    /**
     * The item index follows the order of R.array.notification, and each case stores minutes in
     * notifybefore. Index 0, like the form's first label, stores -1: no alarm is set.
     */
    private void notificationDailog() {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                new ContextThemeWrapper(this,
                        R.style.CustomAlertDialog));
        builderSingle.setTitle("Notification");
        builderSingle.setItems(
                this.getResources().getStringArray(
                        R.array.notification),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // An index above 10 changes neither the label nor notifybefore.
                        switch (which) {
                            case 0:
                                mNotification.setText("No notification");
                                notifybefore = -1;
                                break;
                            case 1:
                                mNotification.setText("At time of event");
                                notifybefore = 0;
                                break;
                            case 2:
                                mNotification.setText("5 minutes before");
                                notifybefore = 5;
                                break;
                            case 3:
                                mNotification.setText("10 minutes before");
                                notifybefore = 10;
                                break;
                            case 4:
                                mNotification.setText("15 minutes before");
                                notifybefore = 15;
                                break;
                            case 5:
                                mNotification.setText("30 minutes before");
                                notifybefore = 30;
                                break;
                            case 6:
                                mNotification.setText("1 hour before");
                                notifybefore = 60;
                                break;
                            case 7:
                                mNotification.setText("2 hour before");
                                // 2 × 60 = 120 minutes, which addEvent turns into 7,200,000 ms
                                // before the start.
                                notifybefore = 2*60;
                                break;
                            case 8:
                                mNotification.setText("3 hour before");
                                notifybefore = 3*60;
                                break;
                            case 9:
                                mNotification.setText("12 hour before");
                                notifybefore = 12*60;
                                break;
                            case 10:
                                mNotification.setText("24 hour before");
                                notifybefore = 24*60;
                                break;

                        }
                    }
                });
        builderSingle.show();
    }

    /**
     * Resets the start date fields to today before the dialog opens. The dialog opens on today,
     * and cancelling it still leaves today as the start date.
     */
    private void startDatePickerDialog() {
        Calendar cal = Calendar.getInstance();
        mStartYear = cal.get(Calendar.YEAR);
        mStartMonth = cal.get(Calendar.MONTH);
        mStartDay = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // getInstance keeps the current time of day. Only the date part is
                        // replaced, and the label shows only that.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.YEAR, year);
                        String newDate = new SimpleDateFormat("EEE, d MMM yyyy",
                                Locale.ENGLISH).format(calendar.getTime());
                        fromDate.setText(newDate);
                        fromTime.setTextColor(-16777216);
                        mEventStartDate = calendar.getTimeInMillis();
                        // Picking a start date moves the stop date to the same day, so the end
                        // follows the start.
                        mStartYear = mStopYear = calendar.get(Calendar.YEAR);
                        mStartMonth = mStopMonth = calendar.get(Calendar.MONTH);
                        mStartDay = mStopDay = calendar.get(Calendar.DAY_OF_MONTH);
                        // For an all-day event the end becomes the next day. The label's Calendar
                        // rolls day 31 + 1 into the next month, while mStopDay holds the raw 32
                        // for addEvent to roll the same way.
                        if (allDaySwitch.isChecked()) {
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth + 1);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.YEAR, year);
                            String Date1 = new SimpleDateFormat("EEE, d MMM yyyy",
                                    Locale.ENGLISH).format(calendar.getTime());
                            mStopDay = dayOfMonth + 1;
                            toDate.setText(Date1);
                        } else {
                            toDate.setText(newDate);
                        }
                    }
                }, mStartYear, mStartMonth, mStartDay);
        // One second before now keeps today selectable and blocks earlier dates.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();

    }

    /**
     * Resets the stop date fields to today, but the dialog opens on the start date fields.
     */
    private void stopDatePickerDialog() {
        Calendar cal = Calendar.getInstance();
        mStopYear = cal.get(Calendar.YEAR);
        mStopMonth = cal.get(Calendar.MONTH);
        mStopDay = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.YEAR, year);
                        String newDate = new SimpleDateFormat("EEE, d MMM yyyy",
                                Locale.ENGLISH).format(calendar.getTime());
                        toDate.setText(newDate);
                        // Stores the picked end date in mEventStartDate, so the next stop date
                        // picker cannot go earlier than this date.
                        mEventStartDate = calendar.getTimeInMillis();
                        mStopYear = calendar.get(Calendar.YEAR);
                        mStopMonth = calendar.get(Calendar.MONTH);
                        mStopDay = calendar.get(Calendar.DAY_OF_MONTH);

                        // A stop before the start turns the start date label red. This path does
                        // not restore the color when the dates are valid.
                        if (!checkDateValidity()) {
                            fromDate.setTextColor(Color.RED);
                        }
                    }
                }, mStartYear, mStartMonth, mStartDay);
        // One second of slack keeps the day of mEventStartDate itself selectable.
        datePickerDialog.getDatePicker().setMinDate(mEventStartDate - 1000);
        datePickerDialog.show();

    }

    //Method for timepickerdialog
    private void startTimePickerDialog() {
        // Resets the start time to now before the dialog opens, so cancelling still leaves the
        // current time as the start.
        Calendar cal = Calendar.getInstance();
        mStartHour = cal.get(Calendar.HOUR_OF_DAY);
        mStartMinute = cal.get(Calendar.MINUTE);

        TimePickerDialog timePickerStartDialog;
        timePickerStartDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                String newTime = new SimpleDateFormat("h:mm a").format(calendar.getTime());
                fromTime.setText(newTime);
                mStartHour = calendar.get(Calendar.HOUR_OF_DAY);
                mStartMinute = calendar.get(Calendar.MINUTE);
                // The end defaults to one hour after the start. For 23:30 the label shows 12:30 AM
                // and mStopHour becomes 24, which addEvent's lenient Calendar rolls to 00:30 on
                // the following day. No validity check runs here, so validStopDate keeps its last
                // value.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay+1);
                newTime = new SimpleDateFormat("h:mm a").format(calendar.getTime());
                toTime.setText(newTime);
                mStopHour = hourOfDay + 1;
                mStopMinute = minute;
            }
        }, mStartHour, mStartMinute, android.text.format.DateFormat.is24HourFormat(this));

        timePickerStartDialog.show();
    }

    private void stoptTimepickerDialog() {
        Calendar cal = Calendar.getInstance();
        // Resets the stop time to now before the dialog opens.
        mStopHour = cal.get(Calendar.HOUR_OF_DAY);
        mStopMinute = cal.get(Calendar.MINUTE);

        TimePickerDialog timePickerStopDialog;
            timePickerStopDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    String newTime = new SimpleDateFormat("h:mm a").format(calendar.getTime());
                    toTime.setText(newTime);
                    mStopHour = calendar.get(Calendar.HOUR_OF_DAY);
                    mStopMinute = calendar.get(Calendar.MINUTE);

                    // A start of exactly 0:00 is treated as unset and replaced with the current
                    // time. This covers the zeroed fields resetData leaves, and also a picked
                    // midnight start.
                    if (mStartHour == 0 && mStartMinute == 0) {
                        calendar = Calendar.getInstance();
                        mStartHour = calendar.get(Calendar.HOUR_OF_DAY);
                        mStartMinute = calendar.get(Calendar.MINUTE);
                    }

                    // Only this path restores the start labels' normal color once the order is
                    // valid again.
                    if (!checkDateValidity()) {
                        fromDate.setTextColor(Color.RED);
                        fromTime.setTextColor(Color.RED);
                    } else {
                        fromDate.setTextColor(-16777216);
                        fromTime.setTextColor(-16777216);
                    }
                }
            }, mStopHour, mStopMinute, android.text.format.DateFormat.is24HourFormat(this));

        timePickerStopDialog.show();
    }

    /**
     * Rebuilds both moments from the shared fields, and only a start strictly after the stop
     * fails. With a 14:00 start and a 13:30 stop on the same day, it returns false and sets
     * validStopDate to false, so the next save shows the dialog.
     */
    private boolean checkDateValidity() {
        validStopDate = true;
        Calendar cal = Calendar.getInstance();
        cal.set(mStartYear, mStartMonth, mStartDay,
                mStartHour, mStartMinute);
        Calendar cal1 = Calendar.getInstance();
        cal1.set(mStopYear, mStopMonth, mStopDay, mStopHour, mStopMinute);
        if (cal.after(cal1)) {
            validStopDate = false;
            return false;
        }
        return true;

    }

}
