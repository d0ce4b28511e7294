/*
 * Static helpers for the rest of the program: calendar-day and clock-time checks against the
 * current moment, formatted timestamps, first, last or random list picks, list joining, regex
 * matching over sets of patterns, minute differences, dotted version comparison, n-gram counting
 * and collapsing repeated separators. The methods keep no state between calls, and each builds its
 * own Calendar, SimpleDateFormat or Random. Several build on each other: createNgramFreqMap and
 * mergeContiguousGivenSubStr join through joinOn, and the sized getByRandom draws through the
 * single-item getByRandom. Time checks use the default time zone and locale through
 * Calendar.getInstance().
 */
package com.lorvato.utils;

import com.lorvato.config.ConfigManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Compares year, month and day-of-month in the default time zone, so the time of day is
     * ignored: 09:00 and 23:59 on one date match, while 23:59 and 00:01 the next day do not. Two
     * nulls return true through the identity check, and a single null returns false.
     */
    public static boolean isSameYMD(Date source, Date target) {
        boolean result = true;
        // 同一对象
        if(source == target)
            return true;

        if(source == null || target == null)
            return false;

        Calendar src = Calendar.getInstance();
        src.setTime(source);
        Calendar tar = Calendar.getInstance();
        tar.setTime(target);

        boolean isYearSame = (src.get(Calendar.YEAR) == tar.get(Calendar.YEAR))?true:false;
        boolean isMonthSame = (src.get(Calendar.MONTH) == tar.get(Calendar.MONTH))?true:false;
        boolean isDaySame = (src.get(Calendar.DAY_OF_MONTH) == tar.get(Calendar.DAY_OF_MONTH))?true:false;
        if(isYearSame && isMonthSame && isDaySame)
            result = true;
        else
            result = false;

        return result;
    }

    /**
     * The same calendar-day test on epoch milliseconds. Equal values return true before any
     * calendars are built.
     */
    public static boolean isSameYMD(long source, long target) {
        boolean result = true;
        // 同一对象
        if(source == target)
            return true;

        Calendar srcCalendar = Calendar.getInstance();
        srcCalendar.setTimeInMillis(source);
        Calendar tarCalendar = Calendar.getInstance();
        tarCalendar.setTimeInMillis(target);

        boolean isSameYear = (srcCalendar.get(Calendar.YEAR) == tarCalendar.get(Calendar.YEAR))?true:false;
        boolean isSameMonth = (srcCalendar.get(Calendar.MONTH) == tarCalendar.get(Calendar.MONTH))?true:false;
        boolean isSameDay = (srcCalendar.get(Calendar.DAY_OF_MONTH) == tarCalendar.get(Calendar.DAY_OF_MONTH))?true:false;
        if(isSameYear && isSameMonth && isSameDay)
            result = true;
        else
            result = false;
        return result;
    }

    /*
    * 判断是工作日
    * */
    public static boolean isWeekday() {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so the range 2..6 covers Monday
        // through Friday.
        return (dayOfWeek<=6 && dayOfWeek>=2);
    }

    public static String getLogFormatTime() {
        Date now = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        // Produces local time to the second, then a tab, then the raw epoch milliseconds of the
        // same instant.
        return df.format(now) + "\t" + now.getTime();
    }

    public static String getDateFileName() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        // The replace calls map spaces to underscores and colons to hyphens. The yyyy-MM-dd
        // pattern produces neither.
        return df.format(new Date()).replace(" ", "_").replace(":", "-");
    }

    /**
     * 判断时间是否到达目标时间
     * @param targetTime "hh:mm"
     * @return true: 到达
     */
    public static boolean isArrivedTargetTime(String targetTime) {
        if(targetTime==null || targetTime.isEmpty())
            return false;

        // Expects hour and minute separated by one colon, in 24-hour form. Any other part count
        // returns false, and a non-numeric part makes Integer.parseInt throw
        // NumberFormatException.
        String[] items = targetTime.split(":");
        if(items.length != 2)
            return false;

        int hour = Integer.parseInt(items[0]);
        int minute = Integer.parseInt(items[1]);

        Calendar targetCalendar = Calendar.getInstance();
        targetCalendar.setTime(new Date());
        // Only hour and minute are overwritten, and seconds and milliseconds stay from the moment
        // of the call. With a target of 08:30, the method returns false at 08:29:59 (target
        // 08:30:59) and true from 08:30:00 on.
        targetCalendar.set(Calendar.HOUR_OF_DAY, hour);
        targetCalendar.set(Calendar.MINUTE, minute);

        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);

        // A non-negative compareTo means now is at or after the target. Any later time that same
        // day counts as arrived, because the target is rebuilt on today's date at each call.
        int comparedVal = calendar.compareTo(targetCalendar);
        if(comparedVal < 0)
            return false;
        else
            return true;
    }

    /**
     * An empty list returns null. A null list throws NullPointerException, unlike getByLast.
     */
    public static <T>T getByFirst(List<T> list) {
        if(list.isEmpty())
            return null;

        return list.get(0);
    }

    public static <T>T getByLast(List<T> list) {
        if(list==null || list.isEmpty())
            return null;

        return list.get(list.size()-1);
    }

    public static <T>T getByRandom(List<T> list) {
        T item = null;
        if(list==null || list.isEmpty())
            return item;

        // Picks a uniform index in [0, size) with a new Random on each call.
        int size = list.size();
        Random random = new Random();
        int randomIndex = random.nextInt(size);
        item = list.get(randomIndex);

        return item;
    }

    public static <T>List<T> getByRandom(List<T> list, int size) {
        List<T> randomList = new ArrayList<T>();
        if(list==null || list.isEmpty() || size < 1)
            return randomList;

        // When size is at least the list length, every element is kept once in list order, then
        // random picks that may repeat pad the rest. For example, [a,b] with size 3 gives a, b
        // plus one more a or b.
        if(size >= list.size()) {
            randomList.addAll(list);
            for(int i=0; i<(size-list.size()); i++) {
                T item = getByRandom(list);
                randomList.add(item);
            }
        } else {
            // Draws distinct items by rejecting any item already chosen (by equals). The list must
            // therefore hold at least size distinct values for this loop to finish.
            while(randomList.size() != size) {
                T item = getByRandom(list);
                while(randomList.contains(item)) {
                    item = getByRandom(list);
                }

                randomList.add(item);
            }
        }

        return randomList;
    }

    public static void printList(List<String> tmpList) {
        for(String item: tmpList) {
            System.out.print(item + "\t");
        }
        System.out.println();
    }

    public static <T>String joinOn(List<T> list, String on) {
        // A null or empty separator falls back to a single space. A null list throws
        // NullPointerException.
        if(on == null || on.isEmpty())
            on = " ";

        StringBuilder sb = new StringBuilder();
        if(list.isEmpty())
            return sb.toString();

        int size = list.size();
        int i;
        for(i=0; i<(size-1); i++) {
            sb.append(list.get(i) + on);
        }
        // After the loop, i equals size-1, so the last element is appended with no trailing
        // separator; [a,b,c] with "," gives "a,b,c". For one element the loop is skipped and i
        // stays 0.
        sb.append(list.get(i));

        return sb.toString();
    }

    public static <T>String joinOn(Set<T> set, String on) {

        // The joined order follows the set's iteration order, which a HashSet does not fix.
        List<T> list = new ArrayList<>(set);
        return joinOn(list, on);
    }

    public static boolean checkRegex(String current, Set<String> regexSet) {
        boolean result = false;
        if(current==null || current.isEmpty())
            return result;
        for(String regex: regexSet) {
            // Each regex is compiled on every call, and an invalid one throws
            // PatternSyntaxException. matches() requires the whole string to match. The loop stops
            // at the first pattern that matches.
            Pattern pat = Pattern.compile(regex);
            Matcher matcher = pat.matcher(current);
            if(matcher.matches()) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static boolean checkPattern(String current, Set<Pattern> patternSet) {
        boolean result = false;
        // Null or empty input returns false before any pattern is tried. An empty set also returns
        // false.
        if(current==null || current.isEmpty())
            return result;

        for(Pattern pat: patternSet) {
            Matcher matcher = pat.matcher(current);
            if(matcher.matches()) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static boolean checkPattern(String current, Pattern pattern) {
        boolean result = false;
        if(current==null || current.isEmpty() || pattern==null)
            return result;

        Matcher matcher = pattern.matcher(current);
        result = matcher.matches();

        return result;
    }

    public static String joinOn(List<String> tagList, String entity, String in, String last) {
        String result = null;
        if(tagList==null || tagList.isEmpty())
            return result;
        // Every tag gets the prefix entity plus 的. Tags are joined with in, and last goes before
        // the final tag. For tags [x,y,z], entity E, in "、" and last "和", the result is
        // E的x、E的y和E的z. A single tag gets only the prefix, and a null or empty list returns null.
        String prefix = entity + "的";
        int size = tagList.size();
        if(1 == size) {
            result = prefix + tagList.get(0);
            return result;
        }

        StringBuilder sb = new StringBuilder();
        int index = 0;
        // The loop stops two short of size, so the second-to-last tag is appended on its own and
        // the last tag follows last.
        for(; index<size-1-1; index++) {
            sb.append(prefix+tagList.get(index)).append(in);
        }
        sb.append(prefix+tagList.get(index));
        sb.append(last).append(prefix+tagList.get(size-1));

        result = sb.toString();
        return result;
    }

    /**
     * Same whole-string matching over precompiled patterns as checkPattern(String, Set).
     */
    public static boolean check(String current, Set<Pattern> patSet) {
        boolean result = false;
        if(current==null || current.isEmpty())
            return result;

        for(Pattern pat: patSet) {
            Matcher matcher = pat.matcher(current);
            if(matcher.matches()) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static <T>T getItemByRandom(List<T> itemList) {
        T result = null;
        if(itemList == null || itemList.isEmpty())
            return result;

        int size = itemList.size();

        Random random = new Random();
        int index = random.nextInt(size);

        result = itemList.get(index);

        return result;
    }

    /**
     * 分差
     * @param start
     * @param end
     * @return
     */
    public static double getDuringMinutes(long start, long end) {
        // Gives fractional minutes. For example, start 0 and end 90000 ms gives 1.5, and the
        // result is negative when end precedes start.
        return (end-start)*1.0/(1000*60);
    }

    /**
     * 查看时间差是否超过阈值
     * @param start
     * @param end
     * @param threshold
     * @return
     */
    public static boolean isDuringInMinutes(long start, long end, int threshold) {
        double duringMinutes = (end-start)*1.0/(1000*60);

        // Equality counts: 300000 ms with a threshold of 5 gives 5.0 >= 5, which is true.
        return (duringMinutes>=threshold);
    }

    /**
     * 比较版本号 v1.2.1, v2.1.1
     * @param left
     * @param right
     * @return 1: left > right
     *         -1: left < right
     *         0: left == right
     *         -2: error
     */
    public static int compareVersion(String left, String right) {
        int result = -2;
        if(left==null || right==null || left.length()==0 || right.length()==0)
            return result;

        // Every lowercase v is removed before splitting on dots. Parts are compared as numbers, so
        // v1.2.10 against v1.2.9 returns 1.
        String[] leftNums = left.replace("v", "").split("\\.");
        String[] rightNums = right.replace("v", "").split("\\.");

        // Versions with different part counts, such as 1.2 and 1.2.0, return -2. A non-numeric
        // part makes Integer.valueOf throw NumberFormatException.
        if(leftNums.length != rightNums.length)
            return result;

        for(int i=0; i<leftNums.length; i++) {
            int leftNum = Integer.valueOf(leftNums[i]);
            int rightNum = Integer.valueOf(rightNums[i]);
            if(leftNum > rightNum) {
                result = 1;
                return result;
            }

            if(leftNum < rightNum) {
                result = -1;
                return result;
            }
        }

        //v1.2.1 == v1.2.1
        result = 0;
        return result;
    }

    /**
     * 从哈希表中按照随机选择,且不与特定值相等
     * @param randomIntItemMap
     * @param notItem
     * @return
     */
    public static String selectByRandom(Map<Integer, String> randomIntItemMap, String notItem, int bound) {
        String targetItem = null;
        // 判空操作
        if(randomIntItemMap==null || randomIntItemMap.isEmpty())
            return targetItem;
        int size = randomIntItemMap.size();
        List<Map.Entry<Integer, String>> entryList = new ArrayList<>(randomIntItemMap.entrySet());
        Set<String> itemSet = new HashSet<>(randomIntItemMap.values());
        // With one entry, or with all values equal, that value is returned even if it equals
        // notItem.
        if(1 == size || itemSet.size()==1) {
            Map.Entry<Integer, String> entry = entryList.get(0);
            targetItem = entry.getValue();
            return targetItem;
        }
        // 随机选择目标元素
        Random random = new Random();
        // nextInt(bound)+1 yields keys 1..bound; bound 3 gives 1, 2 or 3. Keys must cover that
        // range, because an unmapped key gives null and the equals call then throws
        // NullPointerException.
        int randomIndex = random.nextInt(bound)+1;
        targetItem = randomIntItemMap.get(randomIndex);
        while(targetItem.equals(notItem)) {
            randomIndex = random.nextInt(bound)+1;
            targetItem = randomIntItemMap.get(randomIndex);
        }

        return targetItem;
    }

    /**
     * 将短句转化为一个一个的字符
     * @param sentence
     * @return
     */
    public static List<String> string2List(String sentence) {
        List<String> itemList = new ArrayList<>();
        if(sentence==null || sentence.isEmpty())
            return itemList;

        int length = sentence.length();
        for(int i=0; i<length; i++) {
            // Each char becomes its own string, so a character outside the Basic Multilingual
            // Plane becomes two surrogate halves.
            itemList.add(sentence.substring(i, i+1));
        }

        return itemList;
    }

    /**
     * 建立N-gram频率词典
     * @param itemList
     * @param n
     * @return
     */
    public static Map<String, Integer> createNgramFreqMap(List<String> itemList, int n) {
        Map<String, Integer> ngramFreqMap = new HashMap<>();
        if(itemList==null || itemList.isEmpty() || n<1)
            return ngramFreqMap;
        int size = itemList.size();
        // When n is at least the item count, all items form one space-joined key with count 1, and
        // that key is not lowercased.
        if(n >= size) {
            // 所有元素拼接为一个 N-gram
            String ngram = Utils.joinOn(itemList, " ");
            ngramFreqMap.put(ngram, 1);
        } else if(1 == size) {
            ngramFreqMap.put(itemList.get(0), 1);
        } else {
            // Slides a window of n items, joins each window with spaces, lowercases it and counts
            // it. For example, [A,b,a,B] with n = 2 gives "a b" → 2 and "b a" → 1.
            for(int i=0; i<(size-n+1); i++) {
                List<String> gramList = new ArrayList<>();
                for(int k=0; k<n; k++) {
                    gramList.add(itemList.get(i+k));
                }

                String ngram = Utils.joinOn(gramList, " ");
                ngram = ngram.toLowerCase();
                if(ngramFreqMap.containsKey(ngram)) {
                    ngramFreqMap.put(ngram, ngramFreqMap.get(ngram)+1);
                } else {
                    ngramFreqMap.put(ngram, 1);
                }
            }
        }

        return ngramFreqMap;
    }

    /**
     * 合并连续的给定字符
     * @param str
     * @param c
     * @return
     */
    public static String mergeContiguousGivenSubStr(String str, char c) {
        if(str==null || str.isEmpty())
            return "";

        int length = str.length();
        // 长度为1
        if(1 == length)
            return str;

        // Pattern.quote makes c literal, so characters such as '.' are not read as regex. Dropping
        // empty pieces removes leading, trailing and repeated separators: "--a---b-" with '-'
        // gives "a-b".
        String[] items = str.split(Pattern.quote(String.valueOf(c)));
        List<String> validItemList = new ArrayList<>();
        for(String item: items) {
            if(!item.isEmpty())
                validItemList.add(item);
        }

        return Utils.joinOn(validItemList, String.valueOf(c));

    }


    public static void main(String[] args) {
        List<String> itemList = new ArrayList<>();
        itemList.add("45");

        // Prints the list as a JSON array, ["45"], using the Gson instance held by ConfigManager.
        String json = ConfigManager.getInstance().getGson().toJson(itemList);
        System.out.println(json);
    }
}
