/*
 * Lets the user enter up to three time slots, each a begin and end hour:minute, for either one
 * picked date or a set of repeating weekdays, and submits them. Pickers opened from onClick write
 * into the label views and the hourN/minuteN fields through TimeListener and onDateSet.
 * onActivityResult turns the weekday choices from RepeatWorkTimeActivity into the selectInt
 * bitmask and locks the date row. The label texts double as the "has been picked" flags that
 * initCurrentDay and saveOnlineTimes read. saveOnlineTimes validates each visible row, builds a
 * JSON-style array of "HH:mm~HH:mm" strings and hands it to DoctorOnlineTimesManager, finishing
 * with RESULT_OK when the reply code is not 7018.
 */
package cn.mivevex.doctor.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.dialog.NoKeyBoardDatePickerDialog;
import cn.mivevex.doctor.dialog.NoKeyBoardTimePickerDialog;
import cn.mivevex.doctor.manager.DoctorOnlineTimesManager;
import cn.mivevex.doctor.mode.RepeatWorkTimeInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加在诊时间段
 */
public class AddWorkTimeActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Closes the screen without saving; the save view is what submits.
     */
    @ViewInject(R.id.open_left_menu)
    private ImageView back;
    @ViewInject(R.id.save)
    private TextView save;
    @ViewInject(R.id.user_center_title)
    private TextView title;
    /**
     * Date row; onActivityResult clears and disables it once any repeating weekday is chosen, so a
     * slot carries either a one-off date or a weekly repeat.
     */
    @ViewInject(R.id.work_time_day_rl)
    private RelativeLayout addWorkTimeRlDay;
    @ViewInject(R.id.work_time_day)
    private TextView workTimeDay;
    /**
     * Begin and end labels of row one; an empty label means that time was never picked, which
     * initCurrentDay and saveOnlineTimes both rely on.
     */
    @ViewInject(R.id.work_time_begin_one)
    private TextView addWorkTimeBeginOne;
    @ViewInject(R.id.work_time_over_one)
    private TextView addWorkTimeOverOne;
    @ViewInject(R.id.work_time_begin_rl_one)
    private RelativeLayout addWorkTimeBeginRlOne;
    @ViewInject(R.id.work_time_over_rl_one)
    private RelativeLayout addWorkTimeOverRlOne;
    @ViewInject(R.id.work_time_begin_two)
    private TextView addWorkTimeBeginTwo;
    @ViewInject(R.id.work_time_over_two)
    private TextView addWorkTimeOverTwo;
    @ViewInject(R.id.work_time_begin_rl_two)
    private RelativeLayout addWorkTimeBeginRlTwo;
    @ViewInject(R.id.work_time_over_rl_two)
    private RelativeLayout addWorkTimeOverRlTwo;
    @ViewInject(R.id.work_time_begin_three)
    private TextView addWorkTimeBeginThree;
    @ViewInject(R.id.work_time_over_three)
    private TextView addWorkTimeOverThree;
    @ViewInject(R.id.work_time_begin_rl_three)
    private RelativeLayout addWorkTimeBeginRlThree;
    @ViewInject(R.id.work_time_over_rl_three)
    private RelativeLayout addWorkTimeOverRlThree;
    /**
     * Rows two and three; the add button makes them visible one at a time, and saveOnlineTimes
     * only reads a row's times while it is visible.
     */
    @ViewInject(R.id.work_time_ll_two)
    private LinearLayout addWorkTimeTow;
    @ViewInject(R.id.work_time_ll_three)
    private LinearLayout addWorkTimeThree;
    @ViewInject(R.id.add_work_time)
    private RelativeLayout addWorkTime;

    /**
     * Opens RepeatWorkTimeActivity; addWorkTimeRepeat then shows the chosen weekday names.
     */
    @ViewInject(R.id.work_time_repeat_rl)
    private RelativeLayout workTimeRepeatRl;
    @ViewInject(R.id.work_time_repeat)
    private TextView addWorkTimeRepeat;
    @ViewInject(R.id.work_time_repeat_tv)
    private TextView addWorkTimeRepeatTv;
    @ViewInject(R.id.work_time_day_tv)
    private TextView workTimeDayTv;

    /**
     * Number of rows in use, starting at one; each press of the add button raises it, showing row
     * two at 2, row three at 3 and only a toast above that.
     */
    private int addWorkTimeCount = 1;
    /**
     * Chosen date, with month zero-based as Calendar and DatePicker give it; year 0 means no date
     * has been set yet, not even by initCurrentDay.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    /**
     * Hour and minute pairs for the six pickers: pairs 1 and 2 are row one's begin and end, 3 and
     * 4 row two's, 5 and 6 row three's, matching the position numbers passed to addTime.
     */
    private int hour1 = 0;
    private int minute1 = 0;
    private int hour2 = 0;
    private int minute2 = 0;
    private int hour3 = 0;
    private int minute3 = 0;
    private int hour4 = 0;
    private int minute4 = 0;
    private int hour5 = 0;
    private int minute5 = 0;
    private int hour6 = 0;
    private int minute6 = 0;

    /**
     * Last time picker built by addTime; each call replaces it.
     */
    private NoKeyBoardTimePickerDialog time;
    /**
     * Epoch values built in saveOnlineTimes only to compare ends and check the present; the
     * request itself carries the formatted strings.
     */
    private Long workBeginTime1;
    private Long workEndTime1;
    private Long workBeginTime2;
    private Long workEndTime2;
    private Long workBeginTime3;
    private Long workEndTime3;

    /**
     * Weekday list exchanged with RepeatWorkTimeActivity; null until that screen first returns
     * RESULT_OK, after which the last returned list is passed back on the next open.
     */
    private ArrayList<RepeatWorkTimeInfo> repeatWeekList;
    /**
     * OR of the workTimeInt values of the selected weekdays; 0 means a single-date slot and any
     * other value a weekly repeat, which changes both validation and the request.
     */
    private int selectInt = 0;
    /**
     * Space-separated names of the selected weekdays, shown in addWorkTimeRepeat.
     */
    private String weekName = "";
    /**
     * Local midnight of the date picked in onDateSet, sent with the request; forced to 0 before
     * sending in repeat mode.
     */
    private long dnextConsultationTime;


    @Override
    protected int initLayout() {
        return R.layout.activity_add_work_time;
    }




    /**
     * Shows the save action with its label and routes every tappable row and both header actions
     * to onClick.
     */
    @Override
    protected void initView() {
        save.setVisibility(View.VISIBLE);
        title.setText("添加时间");
        save.setText("完成");
        back.setOnClickListener(this);
        save.setOnClickListener(this);
        addWorkTime.setOnClickListener(this);
        addWorkTimeRlDay.setOnClickListener(this);
        addWorkTimeBeginRlOne.setOnClickListener(this);
        addWorkTimeOverRlOne.setOnClickListener(this);
        addWorkTimeBeginRlTwo.setOnClickListener(this);
        addWorkTimeOverRlTwo.setOnClickListener(this);
        addWorkTimeBeginRlThree.setOnClickListener(this);
        addWorkTimeOverRlThree.setOnClickListener(this);
        workTimeRepeatRl.setOnClickListener(this);
    }

    /**
     * Dispatches taps by view id; the six time rows map to addTime positions 1 to 6, begin before
     * end within each row.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.work_time_repeat_rl:
                Intent intent = new Intent(this, RepeatWorkTimeActivity.class);
                intent.putExtra("repeatWeekList", repeatWeekList);
                // Request code 0 is not checked in onActivityResult, which acts on any RESULT_OK.
                startActivityForResult(intent, 0);
                break;
            case R.id.work_time_day_rl:
                // Fills year, month and day with today when no date is set, so the picker opens on
                // today or on the last chosen date; the title adds one because month is
                // zero-based.
                initCurrentDay();
                NoKeyBoardDatePickerDialog datePicker = new NoKeyBoardDatePickerDialog(this,this,year,month,day);
                datePicker.setTitle((month+1) + "月" + day + "日");
                datePicker.show();
                break;
            case R.id.work_time_begin_rl_one:
                addTime(1);
                break;
            case R.id.work_time_over_rl_one:
                addTime(2);
                break;
            case R.id.work_time_begin_rl_two:
                addTime(3);
                break;
            case R.id.work_time_over_rl_two:
                addTime(4);
                break;
            case R.id.work_time_begin_rl_three:
                addTime(5);
                break;
            case R.id.work_time_over_rl_three:
                addTime(6);
                break;
            case R.id.add_work_time:
                // The count keeps rising past 3 on further presses; those presses only show the
                // limit toast.
                addWorkTimeCount++;
                if (addWorkTimeCount == 2) {
                    addWorkTimeTow.setVisibility(View.VISIBLE);
                } else if (addWorkTimeCount == 3) {
                    addWorkTimeThree.setVisibility(View.VISIBLE);
                } else {
                    ToastUtils.show(this, "最多只能添加3个时间段");
                }
                break;
            case R.id.open_left_menu:
                finish();
                break;
            case R.id.save:
                saveOnlineTimes();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Reset before rebuilding from the returned list so a day deselected on the other
            // screen drops out of both the mask and the label.
            selectInt = 0;
            weekName = "";
            repeatWeekList = (ArrayList<RepeatWorkTimeInfo>) data.getSerializableExtra("repeatWeekList");
            for (int i = 0; i < repeatWeekList.size(); i++) {
                if (repeatWeekList.get(i).isSelectWeek()) {
                    // Bitwise OR merges the days: two selected entries carrying 1 and 4 give
                    // selectInt 5.
                    selectInt = selectInt | repeatWeekList.get(i).getWorkTimeInt();
                    weekName += repeatWeekList.get(i).getWorkTimeWeek() + " ";
                }
            }
            // With at least one weekday chosen the slot is weekly: any picked date text is cleared
            // and the date row is disabled and greyed, and saveOnlineTimes then skips its date
            // checks. When every day is deselected nothing here changes.
            if (selectInt != 0) {
                if (!StringUtils.isEmpty(workTimeDay.getText().toString())) {
                    workTimeDay.setText("");
                }
                addWorkTimeRlDay.setEnabled(false);
                addWorkTimeRlDay.setClickable(false);
                workTimeDayTv.setTextColor(getResources().getColor(R.color.no_select_wrok_time_day));
                if (!StringUtils.isEmpty(weekName)) {
                    addWorkTimeRepeat.setText(weekName);
                }
            }
        }
    }

    /**
     * Validates row by row and stops at the first problem with a toast; only when every visible
     * row passes is the request built. currentTime is read once so all rows are measured against
     * the same instant.
     */
    private void saveOnlineTimes() {
        Long currentTime = System.currentTimeMillis();
        // Date checks apply only to a single-date slot. year alone is not enough, because
        // initCurrentDay sets it to today whenever a time picker opens, so the date label must
        // also be filled.
        if (selectInt == 0) {
            if (year == 0) {
                ToastUtils.show(this, "日期不能为空");
                return;
            }
            if (StringUtils.isEmpty(workTimeDay.getText().toString())) {
                ToastUtils.show(this, "日期不能为空");
                return;
            }
        }
        if (StringUtils.isEmpty(addWorkTimeBeginOne.getText().toString()) ||
                StringUtils.isEmpty(addWorkTimeOverOne.getText().toString())) {
            ToastUtils.show(this, "时间不能为空");
        } else {
            // Both ends use the same year, month and day, so they differ only by the picked hour
            // and minute.
            workBeginTime1 = TimeUtil.getTimes(year, month, day, hour1, minute1);
            workEndTime1 = TimeUtil.getTimes(year, month, day, hour2, minute2);
            if (workEndTime1 <= workBeginTime1) {
                ToastUtils.show(this, "结束时间必须大于开始时间");
            } else if (selectInt == 0 && workBeginTime1 < currentTime) {
                ToastUtils.show(this, "在诊时间必须大于当前时间");
            } else {
                // Row one's failures fall through to the end of the method without a return, while
                // rows two and three return early; either way nothing is sent.
                if (addWorkTimeTow.getVisibility() == View.VISIBLE &&
                        (StringUtils.isEmpty(addWorkTimeBeginTwo.getText().toString()) || StringUtils.isEmpty(addWorkTimeOverTwo.getText().toString()))) {
                    ToastUtils.show(this, "时间不能为空");
                } else {
                    if (addWorkTimeTow.getVisibility() == View.VISIBLE) {
                        workBeginTime2 = TimeUtil.getTimes(year, month, day, hour3, minute3);
                        workEndTime2 = TimeUtil.getTimes(year, month, day, hour4, minute4);
                        if (workEndTime2 <= workBeginTime2) {
                            ToastUtils.show(this, "结束时间必须大于开始时间");
                            return;
                        } else if (selectInt == 0 && workBeginTime2 < currentTime) {
                            ToastUtils.show(this, "在诊时间必须大于当前时间");
                            return;
                        }
                    }
                    if (addWorkTimeThree.getVisibility() == View.VISIBLE &&
                            (StringUtils.isEmpty(addWorkTimeBeginThree.getText().toString()) || StringUtils.isEmpty(addWorkTimeOverThree.getText().toString()))) {
                        ToastUtils.show(this, "时间不能为空");
                    } else {
                        if (addWorkTimeThree.getVisibility() == View.VISIBLE) {
                            workBeginTime3 = TimeUtil.getTimes(year, month, day, hour5, minute5);
                            workEndTime3 = TimeUtil.getTimes(year, month, day, hour6, minute6);
                            if (workEndTime3 <= workBeginTime3) {
                                ToastUtils.show(this, "结束时间必须大于开始时间");
                                return;
                            } else if (selectInt == 0 && workBeginTime3 < currentTime) {
                                ToastUtils.show(this, "在诊时间必须大于当前时间");
                                return;
                            }
                        }
                        // Builds the body as a JSON-style array by hand, zero-padding each field
                        // to two digits: row one at 9:05~12:30 with row two at 14:00~17:00 gives
                        // ["09:05~12:30","14:00~17:00"].
                        String times = "[\"" + (hour1 < 10 ? "0" + hour1 : hour1) + ":" + (minute1 < 10 ? "0" + minute1 : minute1) + "~" + (hour2 < 10 ? "0" + hour2 : hour2)
                                + ":" + (minute2 < 10 ? "0" + minute2 : minute2) + "\"";
                        if (addWorkTimeTow.getVisibility() == View.VISIBLE && !StringUtils.isEmpty(addWorkTimeBeginTwo.getText().toString())
                                && !StringUtils.isEmpty(addWorkTimeOverTwo.getText().toString())) {
                            times = times + "," + "\"" + (hour3 < 10 ? "0" + hour3 : hour3) + ":" + (minute3 < 10 ? "0" + minute3 : minute3) + "~" + (hour4 < 10 ? "0"
                                    + hour4 : hour4) + ":" + (minute4 < 10 ? "0" + minute4 : minute4) + "\"";
                        }
                        if (addWorkTimeThree.getVisibility() == View.VISIBLE && !StringUtils.isEmpty(addWorkTimeBeginThree.getText().toString())
                                && !StringUtils.isEmpty(addWorkTimeOverThree.getText().toString())) {
                            times = times + "," + "\"" + (hour5 < 10 ? "0" + hour5 : hour5) + ":" + (minute5 < 10 ? "0" + minute5 : minute5) + "~" + (hour6 < 10 ? "0"
                                    + hour6 : hour6) + ":" + (minute6 < 10 ? "0" + minute6 : minute6) + "\"";
                        }
                        times = times + "]";
                        DoctorOnlineTimesManager doctorOnlineTimesManager = new DoctorOnlineTimesManager(this);
                        // Weekly slots send 0 instead of a date; single-date slots send the
                        // midnight value from onDateSet.
                        if(selectInt!=0){
                        	dnextConsultationTime = 0;
                        }
                        doctorOnlineTimesManager.addOnlineTimes(times, dnextConsultationTime, selectInt, new IRequestListener() {
                            @Override
                            public void onSuccess(String result) {
                                JSONObject json;
                                try {
                                    json = new JSONObject(result);
                                    // Code 7018 keeps the screen open and shows the server's msg
                                    // text; any other code is taken as success, returns RESULT_OK
                                    // to the caller and closes.
                                    if (json.getInt("code") == 7018) {
                                        ToastUtils.show(AddWorkTimeActivity.this, json.getString("msg"));
                                    } else {
                                        ToastUtils.show(AddWorkTimeActivity.this, "添加成功");
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    // An unparsable reply is only logged, so the user sees no
                                    // message and stays on this screen.
                                    e.printStackTrace();
                                }

                            }
                            @Override
                            public boolean onError(String error) {
                                return false;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Opens a picker for one of the six slots, preset to that slot's stored time; initCurrentDay
     * runs first so an unpicked slot opens at the current time. onClick passes only 1 to 6.
     */
    private void addTime(int position) {
        initCurrentDay();
        switch (position) {
            case 1:
                // A new TimeListener per dialog carries the slot number, so the chosen time lands
                // in the matching label and fields.
                time = new NoKeyBoardTimePickerDialog(this, new TimeListener(position), hour1, minute1, true);
                break;
            case 2:
                time = new NoKeyBoardTimePickerDialog(this, new TimeListener(position), hour2, minute2, true);
                break;
            case 3:
                time = new NoKeyBoardTimePickerDialog(this, new TimeListener(position), hour3, minute3, true);
                break;
            case 4:
                time = new NoKeyBoardTimePickerDialog(this, new TimeListener(position), hour4, minute4, true);
                break;
            case 5:
                time = new NoKeyBoardTimePickerDialog(this, new TimeListener(position), hour5, minute5, true);
                break;
            case 6:
                time = new NoKeyBoardTimePickerDialog(this, new TimeListener(position), hour6, minute6, true);
                break;
            default:
                break;
        }
        time.show();
    }

    /**
     * Seeds the date with today only while year is still 0, so a date chosen in onDateSet survives
     * later picker openings.
     */
    private void initCurrentDay() {
        // Calendar.getInstance already holds the current time, so the hour and minute reads below
        // are current even when the date block is skipped.
        final Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
        if (year == 0) {
            Date mydate = new Date();
            mycalendar.setTime(mydate);
            year = mycalendar.get(Calendar.YEAR);
            // MONTH is zero-based, the same convention DatePicker and onDateSet use, so month
            // needs no conversion.
            month = mycalendar.get(Calendar.MONTH);
            day = mycalendar.get(Calendar.DAY_OF_MONTH);
        }
        // A slot whose label is still empty has not been picked and takes the current hour and
        // minute; a picked one, midnight included, keeps its time.
        if (StringUtils.isEmpty(addWorkTimeBeginOne.getText().toString())) {
            hour1 = mycalendar.get(Calendar.HOUR_OF_DAY);
            minute1 = mycalendar.get(Calendar.MINUTE);
        }
        if (StringUtils.isEmpty(addWorkTimeOverOne.getText().toString())) {
            hour2 = mycalendar.get(Calendar.HOUR_OF_DAY);
            minute2 = mycalendar.get(Calendar.MINUTE);
        }
        if (StringUtils.isEmpty(addWorkTimeBeginTwo.getText().toString())) {
            hour3 = mycalendar.get(Calendar.HOUR_OF_DAY);
            minute3 = mycalendar.get(Calendar.MINUTE);
        }
        if (StringUtils.isEmpty(addWorkTimeOverTwo.getText().toString())) {
            hour4 = mycalendar.get(Calendar.HOUR_OF_DAY);
            minute4 = mycalendar.get(Calendar.MINUTE);
        }
        if (StringUtils.isEmpty(addWorkTimeBeginThree.getText().toString())) {
            hour5 = mycalendar.get(Calendar.HOUR_OF_DAY);
            minute5 = mycalendar.get(Calendar.MINUTE);
        }
        if (StringUtils.isEmpty(addWorkTimeOverThree.getText().toString())) {
            hour6 = mycalendar.get(Calendar.HOUR_OF_DAY);
            minute6 = mycalendar.get(Calendar.MINUTE);
        }
    }

    /**
     * Stores the picked date and its local midnight in dnextConsultationTime; the label adds one
     * to the zero-based month.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    	workTimeDay.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日");
        // The parameter shadows the field, so this.year is needed here; month and day have no such
        // clash.
        this.year = year;
        month = monthOfYear;
        day = dayOfMonth;
        // This Date constructor counts years from 1900 and months from 0, hence year-1900 with
        // monthOfYear as given; the result is midnight in the device's time zone.
        Date date = new Date(year-1900, monthOfYear, dayOfMonth);
        dnextConsultationTime = date.getTime();
    }
    /**
     * 监听时间设置
     */
    class TimeListener implements TimePickerDialog.OnTimeSetListener {
        /**
         * Slot number fixed at construction, 1 to 6, the same numbering addTime uses.
         */
        private int position;

        TimeListener(int pos) {
            this.position = pos;
        }

        /**
         * Writes the picked time into the slot's label as HH:mm, so 8 and 5 become 08:05, and into
         * its hour and minute fields; the now non-empty label is what marks the slot as picked for
         * initCurrentDay and saveOnlineTimes.
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            switch (position) {
                case 1:
                    addWorkTimeBeginOne.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":"
                            + (minute < 10 ? "0" + minute : minute));
                    hour1 = hourOfDay;
                    minute1 = minute;
                    break;
                case 2:
                    addWorkTimeOverOne.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay)
                            + ":" + (minute < 10 ? "0" + minute : minute));
                    hour2 = hourOfDay;
                    minute2 = minute;
                    break;
                case 3:
                    addWorkTimeBeginTwo.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":"
                            + (minute < 10 ? "0" + minute : minute));
                    hour3 = hourOfDay;
                    minute3 = minute;
                    break;
                case 4:
                    addWorkTimeOverTwo.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":"
                            + (minute < 10 ? "0" + minute : minute));
                    hour4 = hourOfDay;
                    minute4 = minute;
                    break;
                case 5:
                    addWorkTimeBeginThree.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay)
                            + ":" + (minute < 10 ? "0" + minute : minute));
                    hour5 = hourOfDay;
                    minute5 = minute;
                    break;
                case 6:
                    addWorkTimeOverThree.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay)
                            + ":" + (minute < 10 ? "0" + minute : minute));
                    hour6 = hourOfDay;
                    minute6 = minute;
                    break;
                default:
                    break;
            }
        }

    }

}
