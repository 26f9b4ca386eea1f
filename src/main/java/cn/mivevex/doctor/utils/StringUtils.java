/*
 * Groups stateless helpers: external-storage paths and a text dump, reading a stream into a
 * string, dp/sp/px conversion, blank checks, notification ids, relative-time text, UTC timestamp
 * parsing, list reversal and weekday-mask text. getTimer and getUTC2TimeStamp share one two-step
 * parse and differ only in the last step. getTimer passes the elapsed milliseconds to
 * getTimeIntervalDesc, while getUTC2TimeStamp returns the timestamp itself as text. getWeekRepeat
 * relies on isEmpty to decide whether a day label gets a leading space.
 */
package cn.mivevex.doctor.utils;

import android.content.Context;
import android.os.Environment;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StringUtils {
    public static boolean isFile(String path) {
        File file = new File(path);
        return file.isFile();
    }

    /**
     * Uses the MiveVex folder on external storage when storage is mounted, otherwise a fixed
     * /sdcard path. The path is recomputed on every call.
     */
    public static String getRealPath() {
        String realPath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            realPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiveVex/";
        } else {
            realPath = new File("/sdcard/MiveVex/").toString();
        }
        return realPath;

    }
    
    /**
     * fileName is appended directly; no separator is added here.
     */
    public static String getRealPath(String fileName) {
        return getRealPath()+fileName;
        
    }

    /**
     * Writes sr to MiveVex.txt under getRealPath, but only when storage is mounted; otherwise it
     * does nothing. FileOutputStream without append mode replaces any earlier content, and
     * getBytes uses the platform default charset.
     */
    public static void saveLocal(String sr) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file_name = null;
            try {
                file_name = new File(getRealPath() + "MiveVex.txt");
                // 判断文件是否存在
                if (!file_name.exists()) {
                    file_name.createNewFile();
                }
                LogUtils.E(file_name.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // 输出流
                OutputStream os = new FileOutputStream(file_name);
                os.write(sr.getBytes());
                os.close();
                LogUtils.E("save finish!!!!!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Reads the stream line by line and joins the lines with no separator, so "a\nb" becomes "ab".
     * An IOException stops the reading and the text read so far is returned. The readers and the
     * stream are closed in the finally block, and errors while closing are ignored.
     */
    public static String toConvertString(InputStream is) {
        StringBuffer res = new StringBuffer();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader read = new BufferedReader(isr);
        try {
            String line = read.readLine();
            while (line != null) {
                res.append(line);
                line = read.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (isr != null) {
                    isr.close();
                    isr.close();
                }
                if (read != null) {
                    read.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {

            }
        }
        return res.toString();
    }

    /**
     * 根据手机的分辨率dp 的单位 转成为px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive results to the nearest pixel: 3dp at density
        // 1.5 gives 4.5 + 0.5 = 5px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率px(像素) 的单位 转成为dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction: 5px at density 1.5 gives 3.33 + 0.5, which
        // truncates to 3dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 根据字体缩放比例 sp 的单位 转成为px(像素)
     */
    public static int sp2px(Context context, float spValue) {
        // scaledDensity includes the user's font-size setting, so the same value can give more or
        // fewer pixels than dip2px.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }


    /**
     * Null, the empty string, and strings made only of spaces, tabs, CR and LF count as empty. Any
     * other character, including other whitespace such as a non-breaking space, makes the string
     * non-empty.
     */
    public static boolean isEmpty(String input) {
        if (input == null || "".equals(input))
            return true;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }

    /**
     * @Description  获取推送ID
     * @param currentTime
     * @return int
     */
    public static int getNotificationID(long currentTime) {
        // Takes the nine digits that come before the last digit of the decimal time, so
        // 1234567890123 gives substring(3, 12) = 456789012, which fits in an int. The time needs
        // at least ten digits; with fewer, the start index is negative and substring throws.
        String longtime = String.valueOf(currentTime);
        int lastIndex = longtime.length() - 1;

        return Integer.valueOf(longtime.substring(lastIndex - 9, lastIndex));
    }
    
    
    /**
     * @Description  UTC时间距今的时间间隔描述
     * @param ts
     * @param cont
     * @return String 
     */
    public static String getTimer(String ts,Context cont) {
        // Replacing the trailing Z with " UTC" gives the zone pattern a zone name to parse. The
        // formatter's calendar fields are then written out as text and parsed again with a pattern
        // that has no zone, so the default time zone applies. A parse failure is only printed.
        ts = ts.replace("Z", " UTC");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
        try {
            sdf.parse(ts);
        } catch (ParseException e2) {
            e2.printStackTrace();
        }
        Calendar calendar = sdf.getCalendar();
        StringBuffer result = new StringBuffer();
        result.append(calendar.get(Calendar.YEAR));
        result.append("-");
        result.append(calendar.get(Calendar.MONTH) + 1);
        result.append("-");
        result.append(calendar.get(Calendar.DAY_OF_MONTH));
        result.append(" ");
        result.append(calendar.get(Calendar.HOUR_OF_DAY));
        result.append(":");
        result.append(calendar.get(Calendar.MINUTE));
        result.append(":");
        // Seconds and milliseconds are zero-padded and joined with no separator to match "ss"
        // followed by "SSS" in the second pattern: 5 s and 7 ms become 05007.
        result.append(String.format("%02d", calendar.get(Calendar.SECOND)));
        result.append(String.format("%03d", calendar.get(Calendar.MILLISECOND)));
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssSSS");
        long millionSeconds = 0;
        try {
            millionSeconds = sdf.parse(result.toString()).getTime();// 发布时间
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        
        // If the second parse fails, millionSeconds stays 0 and the interval becomes the whole
        // time since the epoch.
        return getTimeIntervalDesc(System.currentTimeMillis() - millionSeconds, cont);
    }
    
    /**
     * @Description  时间间隔(毫秒)转描述文字
     * @param _time
     * @param cont
     * @return String 
     */
    public static String getTimeIntervalDesc(long _time,Context cont) {
        
        // Integer division keeps the largest whole unit: 7,500,000 ms is 7,500 s, which is under a
        // day, so 7500 / 3600 = 2 hours. A month counts as 30 days and a year as 365. Negative
        // intervals are under 60 seconds, so they fall into the first branch.
        int second = (int) (_time / 1000);
        String desc = ""; 
        if (second < 60) {// 少于1分钟 显示
            desc = cont.getString(R.string.period_now);
            
        } else if (second < 60 * 60) {// 大于1分钟小于1小时 显示aa分钟
            int m = second / 60;
            desc = m + cont.getString(R.string.mypost_timer_minutes);
        } else if (second < 60 * 60 * 24) {// [1小时, 1天） 显示bb小时
            int h = second / 3600;
            desc = h + cont.getString(R.string.mypost_timer_hours);
        } else if (second < 60 * 60 * 24 * 30) {
            int d = second / (3600 * 24);// [1天, 1月） 显示d天
            desc = d + cont.getString(R.string.mypost_timer_days);
        }
        
        else if (second < 60 * 60 * 24 * 365) {
            int m = second / (3600 * 24 * 30);// [1月, 1年） 显示e月
            desc = m + cont.getString(R.string.mypost_timer_months);
        }  else {
            int y = second / (3600 * 24 * 365);// [1年，n) 显示n年
            desc = y + cont.getString(R.string.mypost_timer_years);
        } 
        return desc;
    }

    /**
     * @Description  UTC转时间戳
     * @param ts
     * @param cont
     * @return String 
     */
    public static String getUTC2TimeStamp(String ts,Context cont) {
        // Uses the same two-step parse as getTimer and returns epoch milliseconds as text, or "0"
        // when the second parse fails.
        ts = ts.replace("Z", " UTC");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
        try {
            sdf.parse(ts);
        } catch (ParseException e2) {
            e2.printStackTrace();
        }
        Calendar calendar = sdf.getCalendar();
        StringBuffer result = new StringBuffer();
        result.append(calendar.get(Calendar.YEAR));
        result.append("-");
        result.append(calendar.get(Calendar.MONTH) + 1);
        result.append("-");
        result.append(calendar.get(Calendar.DAY_OF_MONTH));
        result.append(" ");
        result.append(calendar.get(Calendar.HOUR_OF_DAY));
        result.append(":");
        result.append(calendar.get(Calendar.MINUTE));
        result.append(":");
        result.append(String.format("%02d", calendar.get(Calendar.SECOND)));
        result.append(String.format("%03d", calendar.get(Calendar.MILLISECOND)));
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssSSS");
        long millionSeconds = 0;
        try {
            millionSeconds = sdf.parse(result.toString()).getTime();// 发布时间
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        
        return String.valueOf(millionSeconds).trim();
    }

    /**
     * Returns a new list in reverse order and leaves the argument unchanged. An empty input gives
     * an empty list.
     */
    public static List<Message> sortList(List<Message> messages) {
        List<Message> data = new ArrayList<Message>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            data.add(messages.get(i));
        }
        return data;
    }
    
    /**
     * Reads the low seven bits of recycle, bit 0 for Monday through bit 6 for Sunday. For example,
     * 5 (binary 101) gives the Monday label followed by the Wednesday label. Each label is
     * prefixed with a space unless it is the first one; isEmpty on the text built so far decides
     * this.
     */
    public static String getWeekRepeat(int recycle) {
        String weekRepeat = "";
        for (int i = 0; i < 7; i++) {
            if (recycle%2 == 1) {
                switch (i) {
                case 0:
                    weekRepeat = weekRepeat + "每周一";
                    break;
                    
                case 1:
                    weekRepeat = weekRepeat + (isEmpty(weekRepeat)?"每周二":" 每周二 ");
                    break;
                case 2:
                    weekRepeat = weekRepeat + (isEmpty(weekRepeat)?"每周三":" 每周三 ");
                    break;
                case 3:
                    weekRepeat = weekRepeat + (isEmpty(weekRepeat)?"每周四":" 每周四 ");
                    break;
                case 4:
                    weekRepeat = weekRepeat + (isEmpty(weekRepeat)?"每周五":" 每周五");
                    break;
                case 5:
                    weekRepeat = weekRepeat + (isEmpty(weekRepeat)?"每周六":" 每周六 ");
                    break;
                case 6:
                    weekRepeat = weekRepeat + (isEmpty(weekRepeat)?"每周日":" 每周日 ");
                    break;

                default:
                    break;
                }
            }
            recycle = recycle >> 1;
        }
        return weekRepeat;
        
    }
    
}
