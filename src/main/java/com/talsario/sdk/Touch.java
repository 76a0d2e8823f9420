/*
 * Collects analytics events into a bounded in-memory deque and posts them as JSON batches to a
 * configured HTTP endpoint. A single instance is created lazily by init or getInstance. Its
 * constructor reads tuning values from the property map, builds the deque and starts a daemon
 * thread. That thread wakes every send interval, or earlier when send sees the queue reach the
 * current trigger count, and then calls flush. flush posts one batch and, on failure, puts it back
 * at the head and raises the trigger count, while sendAll drains everything in one post. Before
 * posting, reBuildData shifts each event's timestamp by the offset fetched by syncClock and
 * applies field values registered by reSetProp for time ranges.
 */
package com.talsario.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.talsario.sdk.Dto.RangeValue;
import com.talsario.sdk.Dto.Result;
import com.talsario.sdk.constant.Code;
import com.talsario.sdk.constant.Constant;
import com.talsario.sdk.util.HttpUtil;
import com.talsario.sdk.util.Response;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.regex.Pattern;

/**
 * 埋点sdk
 */
public class Touch {
    /**
     * 群控台_url
     */
    public static final String TOUCH_SDK_APP_URL = "touch.sdk.app.url";
    /**
     * 群控台_app_key
     */
    public static final String TOUCH_SDK_APP_KEY = "touch.sdk.app.key";
    /**
     * 群控台_app_secret
     */
    public static final String TOUCH_SDK_APP_SECRET = "touch.sdk.app.secret";
    /**
     * touch sdk是否可用
     */
    public static final String TOUCH_SDK_APP_ENABLE = "touch.sdk.app.enable";
    /**
     * 触发发送时的任务数(大于0的整数，默认10个)
     */
    public static final String TOUCH_SDK_APP_PACK_TASK_NUM = "touch.sdk.app.pack.task.num";
    /**
     * 连续错误时，每次任务数的增加阶梯数(大于0的整数，默认10个)
     */
    public static final String TOUCH_SDK_APP_ADD_STEP_NUM = "touch.sdk.app.add.step.num";
    /**
     * 后台异步自动扫描并发送的间隔毫秒数(大于0的整数，默认10000毫秒)
     */
    public static final String TOUCH_SDK_APP_SEND_INTERVAL = "touch.sdk.app.send.interval";
    /**
     * 内存中最大的待发送任务数(大于0的整数，默认100个)
     */
    public static final String TOUCH_SDK_APP_QUEUE_MAX_SIZE = "touch.sdk.app.queue.max.size";
    /**
     * 项目名(可以为空)
     */
    public static final String TOUCH_SDK_PUBLIC_APP_NAME = "touch.sdk.public._app_name";
    /**
     * 版本名(可以为空)
     */
    public static final String TOUCH_SDK_PUBLIC_APP_VERSION = "touch.sdk.public._app_version";

    /**
     * Monitor shared by send, which notifies it, and the flush thread, which waits on it with a
     * timeout; it is separate from the instance monitor taken by the synchronized methods.
     */
    private final Object lock = new Object();

    /**
     * Kept as the caller's map; the URL, key and secret are read from it again on every post.
     */
    private final Map<String, String> touchProperties;
    /**
     * Merged into every event by DataBuilder; seeded from touch.sdk.public.* keys, extended by
     * registerSuperProperties and overwritten by reSetProp.
     */
    private final Map<String, Object> superProperties;
    /**
     * Producers offer at the tail and flush polls at the head; capacity is DEFAULT_QUEUE_MAX_SIZE.
     */
    private LinkedBlockingDeque<Map<String, Object>> receiveDeque;//接收数据双端队列
    /**
     * Field name to a skip list keyed by range end time in milliseconds, whose RangeValue holds
     * the range start and the value; sorting by end lets tailMap(t) find every range ending at or
     * after t.
     */
    private ConcurrentHashMap<String, ConcurrentSkipListMap<Long, RangeValue>> resetPropMap;//区间更新
    private int DEFAULT_PACK_TASK_NUM = 10;       //触发发送时的任务数
    private int DEFAULT_SEND_INTERVAL = 10000;    //定时发送间隔
    private int DEFAULT_ADD_STEP_NUM = 10;        //每出现一次发送失败，将触发发送的任务数增加这个数值
    private int DEFAULT_QUEUE_MAX_SIZE = 100;    //内存中最大的待发送任务数：双端队列的消息总数
    private boolean ENABLE = true;               //是否可用
    /**
     * Queue size at which send wakes the flush thread early. It grows by the step on each failed
     * flush, capped at max + 1, and returns to the default on success. Because the deque never
     * holds more than max entries, the capped value means only the timer triggers sends.
     */
    private int ACTUAL_PACK_TASK_NUM = 10;        //实际触发发送的任务数
    private static LogConsumer logConsumer;       //日志输出器
    private static volatile Touch instance = null; //此类的唯一实例
    /**
     * Milliseconds added once to each event timestamp in reBuildData; stays 0 until syncClock
     * succeeds.
     */
    private long syncClockStamp = 0;              //时钟同步差值

    /**
     * 初始化函数，创建唯一实例
     *
     * @param totalProperties 公共属性
     * @param theLogConsumer  日志输出器
     * @return 唯一实例
     */
    public static Touch init(Map<String, String> totalProperties, LogConsumer theLogConsumer) {
        // Double-checked locking on the volatile instance: once an instance exists, later calls
        // return it and ignore their arguments.
        if (instance == null) {
            try {
                synchronized (Touch.class) {
                    if (instance == null) {
                        initialize(totalProperties, theLogConsumer);
                    }
                }
            } catch (Exception e) {
                // If construction throws, instance stays null and null is returned; initialize has
                // already stored the log consumer, so this message reaches it.
                log(String.format("sdk初始化失败：%s", e.getMessage()));
            }
        }
        return instance;
    }

    /**
     * 获得默认的构造对象
     *
     * @return 默认的初始化对象
     */
    public static Touch getInstance() {
        // Called before init, this passes a null map, the constructor throws on its keySet call,
        // and null is returned. initialize has already set logConsumer to null, so nothing is
        // logged.
        if (instance == null) {
            try {
                synchronized (Touch.class) {
                    if (instance == null) {
                        initialize(null, null);
                    }
                }
            } catch (Exception e) {
                log(String.format("sdk获取实例失败：%s", e.getMessage()));
            }
        }
        return instance;
    }

    /**
     * 追踪事件
     *
     * @param distinctId   追踪的用户id
     * @param isLogin      追踪的用户id是否是登录id(true: distinctId为登录id, false:distinctId为未登录时的设备id)
     * @param eventCode    事件code
     * @param propertyMaps 事件属性
     * @return 是否追踪成功
     */
    public Result track(String distinctId, boolean isLogin, String eventCode, Map<String, Object> propertyMaps) {
        // Plain events carry no origin id; whether distinctId is a login or device id is passed
        // through to DataBuilder.
        return addEvent(distinctId, isLogin, null, Constant.TRACK, eventCode, propertyMaps);
    }

    /**
     * 首次登录，绑定用户的设备id和登录id，事件表中，设备id同时冗余登录id
     *
     * @param loginId        追踪的用户id,需要进行su的登录id
     * @param anonymousId    追踪的用户id,需要进行su的未登录设备id
     * @param propertiesMaps 公共属性和事件属性
     * @return 是否追踪成功
     */
    public Result trackSignUp(String loginId, String anonymousId, Map<String, Object> propertiesMaps) {
        // The login id becomes the distinct id with isLogin false, and the anonymous device id
        // travels as the origin id under a fixed event code.
        return addEvent(loginId, false, anonymousId, Constant.TRACK_SIGNUP, "_SignUp", propertiesMaps);
    }

    /**
     * 设置公共属性
     *
     * @param propertyMaps 公共属性和事件属性
     */
    public synchronized void registerSuperProperties(Map<String, Object> propertyMaps) {
        try {
            // A null map makes putAll throw a NullPointerException, which is only logged.
            superProperties.putAll(propertyMaps);
        } catch (Exception e) {
            log(String.format("设置公共属性出错：%s", e.getMessage()));
        }
    }

    /**
     * 从服务端获取时钟差值，更新实例变量：syncClockStamp
     */
    public void syncClock() {
        if (instance == null || touchProperties == null) {
            log("埋点sdk无法同步时钟：无touch实例");
            return;
        }
        //提取url域名部分，拼装格式：域名+"/clock?t="
        String urlAddress = touchProperties.get(TOUCH_SDK_APP_URL);
        if (urlAddress == null || urlAddress.trim().length() == 0) {
            log("埋点sdk无法同步时钟：未设置url");
            return;
        }

        Response response = null;
        try {
            URL url = new URL(urlAddress);
            urlAddress = String.format("%s://%s/clock?t=%s", url.getProtocol(), url.getAuthority(), new Date().getTime());
            response = HttpUtil.getSyncDateTime(urlAddress);
        } catch (MalformedURLException e) {
            log(String.format("埋点sdk无法同步时钟：获取时钟同步时，解析url异常:%s", e.getMessage()));
        } catch (Exception e) {
            log(String.format("Touch:syncDateTime()->getSyncDateTime()异常:%s", e.getMessage()));
        }

        // Only a 200 reply whose "content" is numeric changes the offset; other content leaves the
        // previous offset in place.
        if (response != null && response.getCode() == 200) {
            String msg = response.getMsg();
            JSONObject jsonObject = JSON.parseObject(msg);
            Object content = jsonObject.get("content");
            log("埋点获取时钟同步： 响应码:" + response.getCode() + "; 响应信息:" + msg);
            if (content == null) {
                return;
            }
            if (content instanceof Number) {
                this.syncClockStamp = ((Number) content).longValue();
                log("埋点sdk设置时钟同步差值,syncClockStamp:" + syncClockStamp);
            }
        } else {
            if (response != null) {
                log("埋点获取时钟同步失败,响应码:" + response.getCode() + ",响应信息:" + response.getMsg());
            }
        }
    }

    /**
     * 发送队列中的所有消息
     */
    public void sendAll() {
        try {
            if (instance == null) {
                log("埋点sdk无法执行sendAll()：无touch实例");
                return;
            }
            log("埋点sdk触发sendAll()");
            // Size is read once, so events arriving during the drain wait for the next flush.
            // Every counted entry goes out in a single post regardless of the pack size.
            int size = receiveDeque.size();
            if (size == 0) {
                //未发现任何信息，不做处理
                return;
            }
            List<Map<String, Object>> messageBuffer = new LinkedList<>();
            for (int i = 0; i < size; i++) {
                Map<String, Object> map = receiveDeque.poll();
                // Null or empty maps are discarded rather than sent.
                if (map != null && map.size() != 0) {
                    messageBuffer.add(reBuildData(map));
                }
            }
            String sendingData = JSON.toJSONString(messageBuffer, SerializerFeature.WriteMapNullValue);  //发送数据
            //执行数据发送
            Response response = null;
            try {
                response = HttpUtil.sendPost(touchProperties.get(TOUCH_SDK_APP_URL),
                        touchProperties.get(TOUCH_SDK_APP_KEY),
                        touchProperties.get(TOUCH_SDK_APP_SECRET),
                        sendingData
                );
            } catch (Exception e) {
                log(String.format("Touch:sendAll()->sendPost()异常:%s", e.getMessage()));
            }
            //记录发送日志
            if (response != null && response.getCode() == 200) {
                log("埋点sdk发送一批数据：" + messageBuffer.size() + "条, "
                        + " 响应码:" + response.getCode() + "; 响应信息:" + response.getMsg()
                        + "; 发送数据: " + sendingData);
            } else {
                // Unlike flush, a failed post here does not requeue: the polled events are only
                // logged and then dropped.
                if (response != null) {
                    log("埋点sdk退出前推送所有信息时，http发送失败,响应码:" + response.getCode()
                            + ",响应信息:" + response.getMsg() + "; 发送数据: " + sendingData);
                }
            }

            //清空发送缓冲中的数据
            messageBuffer.clear();
        } catch (Exception e) {
            log(String.format("Touch:sendAll()异常:%s", e.getMessage()));
        }
    }

    /**
     * 此函数允许您，对时间区间内的事件数据属性修改
     *
     * @param startDateTime 更新区间起点(闭区间)
     * @param endDateTime   更新区间终点(闭区间)
     * @param field         字段名
     * @param value         字段值
     */
    public void reSetProp(Date startDateTime, Date endDateTime, String field, Object value) {
        // Ranges are only recorded when the singleton exists.
        if (instance == null) {
            log("埋点sdk无法执行reSetProp()：无touch实例");
            return;
        }
        //参数校验
        if (startDateTime == null || endDateTime == null || field == null || field.trim().length() == 0 || value == null) {
            log(String.format("埋点sdk->reSetProp(%s,%s,%s,%s)方法参数存在为null或空的", startDateTime, endDateTime, field, value));
            return;
        }
        //特殊的字段不支持异步更新 _datetime
        if (Constant.DATETIME.equalsIgnoreCase(field)) {
            log(String.format("字段[%s]不支持通过reSetProp调用", Constant.DATETIME));
            return;
        }
        //判断value是否有必要修改(现有的值和修改的值一致)
        if (superProperties != null) {
            // If the value already equals the current super property, the call returns before any
            // range is stored, so earlier queued events keep their values.
            if (value.equals(superProperties.get(field))) {
                log(String.format("埋点sdk无需对属性[%s]重新reSetProp()：因为与老数据一致，值均为：%s", field, value));
                return;
            }
            // Events built after this call pick up the new value directly from the super
            // properties.
            superProperties.put(field, value);    //1.更新公共属性中的值
        }
        //2.更新map(双层)

        ConcurrentSkipListMap<Long, RangeValue> skipListMap = resetPropMap.get(field);
        // Creation is double-checked under the instance monitor so threads resetting the same
        // field share one skip list. Entries are keyed by end time, so [10,50]→A followed by
        // [20,50]→B keeps only [20,50]→B.
        if (skipListMap == null) {
            synchronized (this) {
                skipListMap = resetPropMap.get(field);
                if (skipListMap == null) {
                    skipListMap = new ConcurrentSkipListMap<>();
                    resetPropMap.put(field, skipListMap);
                }
            }
        }
        //此处重复时，后面的数据覆盖前面的数据
        skipListMap.put(endDateTime.getTime(), new RangeValue(startDateTime.getTime(), value));
        log(String.format("埋点sdk->获取到区间值信息->reSetProp(%s,%s,%s,%s)", startDateTime, endDateTime, field, value));
    }

    /**
     * 异步定时扫描执行flush()方法。
     */
    private void asyncFlush() {
        // A daemon thread, so it does not keep the JVM alive; an interrupt ends it. Call sendAll()
        // before exit to push what is still queued.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each loop waits for the interval or a notify from send and then flushes. A
                // spurious wakeup only causes an extra flush.
                for (; ; ) {
                    try {
                        //独占资源锁
                        synchronized (lock) {
                            // A configured interval of 0 passes the constructor's pattern and
                            // makes wait block until notified, so flushing then happens only when
                            // send reaches the trigger count.
                            lock.wait(DEFAULT_SEND_INTERVAL);
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        log(String.format("Touch:asyncFlush()异常:%s", e.getMessage()));
                    }
                    // Also reached after any non-interrupt exception from the wait.
                    flush(); //执行发送操作
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 获取待发送的集合，并执行发送，处理失败的数据
     */
    private void flush() {
        try {
            int size = receiveDeque.size();
            if (size == 0) {
                //未发现任何信息，不做处理
                return;
            }
            log("埋点sdk触发flush()");
            // Batch size uses the default pack count, not the grown trigger count. With 10 and 25
            // queued, 10 are sent and 15 stay for the next wake.
            int batchSize = size >= DEFAULT_PACK_TASK_NUM ? DEFAULT_PACK_TASK_NUM : size;
            LinkedList<Map<String, Object>> messageBuffer = new LinkedList<>();

            //获取待发送的前N条数据,放进发送队列
            for (int i = 0; i < batchSize; i++) {
                Map<String, Object> map = receiveDeque.poll();
                // Null or empty entries are skipped, so the buffer can be smaller than batchSize
                // even though the log reports batchSize.
                if (map != null && map.size() != 0) {
                    messageBuffer.add(reBuildData(map));
                }
            }
            String sendingData = JSON.toJSONString(messageBuffer, SerializerFeature.WriteMapNullValue);  //发送数据
            //执行数据发送
            Response response = null;
            try {
                response = HttpUtil.sendPost(touchProperties.get(TOUCH_SDK_APP_URL),
                        touchProperties.get(TOUCH_SDK_APP_KEY),
                        touchProperties.get(TOUCH_SDK_APP_SECRET),
                        sendingData
                );
            } catch (Exception e) {
                log(String.format("Touch:flush()->sendPost()异常:%s", e.getMessage()));
            }
            //记录发送日志
            if (response != null && response.getCode() == 200) {
                //发送数据成功，重置信息
                ACTUAL_PACK_TASK_NUM = DEFAULT_PACK_TASK_NUM;
                log("埋点sdk发送一批数据：" + batchSize + "条, "
                        + " 响应码:" + response.getCode() + "; 响应信息:" + response.getMsg()
                        + "; 发送数据: " + sendingData);
            } else {
                //发送数据失败,重新存入双端队列
                if (response != null) {
                    log("埋点http发送失败,响应码:" + response.getCode() + ",响应信息:" + response.getMsg());
                }
                //增加触发发送所需的任务数
                int actualPackTaskNum = ACTUAL_PACK_TASK_NUM + DEFAULT_ADD_STEP_NUM;
                // With defaults of 10, 10 and 100, consecutive failures give 20, 30, …, 100, then
                // 110 exceeds 100 and becomes 101. From then on early wakeups stop until a
                // successful post resets the value.
                ACTUAL_PACK_TASK_NUM = actualPackTaskNum > DEFAULT_QUEUE_MAX_SIZE ? DEFAULT_QUEUE_MAX_SIZE + 1 : actualPackTaskNum;

                // 逆序重新放回队列头部，失败时只打印对应日志
                for (int i = messageBuffer.size() - 1; i >= 0; i--) {
                    // Walking from last to first with offerFirst restores the original order at
                    // the head: [a,b,c] is pushed as c, b, a. Events already rebuilt keep their
                    // sync flag, so a retry does not add the offset twice. If producers have
                    // refilled the deque, offerFirst fails and that event is only logged.
                    Map<String, Object> map = messageBuffer.get(i);
                    if (!receiveDeque.offerFirst(map)) {
                        log("埋点sdk添加到队列失败(offerFirst),数据:" + JSON.toJSONString(map, SerializerFeature.WriteMapNullValue));
                    }
                }
            }

            //清空发送缓冲中的数据
            messageBuffer.clear();
        } catch (Exception e) {
            log(String.format("Touch:flush()异常:%s", e.getMessage()));
        }
    }

    /**
     * 发送前处理数据：
     * 1.时钟同步
     * 2.区间赋值
     *
     * @param map 数据
     */
    private Map<String, Object> reBuildData(Map<String, Object> map) {
        // The timestamp must be a Long in milliseconds, matching the Date.getTime() values stored
        // by reSetProp. This local keeps the value read before the shift below.
        Long dateTime = (Long) map.get(Constant.DATETIME);
        // The flag ensures the offset is added once per event: time 1000 with offset 250 becomes
        // 1250 on the first pass and stays 1250 on a retry.
        if (map.get(Constant.HAS_SYNC_CLOCK) == null) {
            map.put(Constant.DATETIME, dateTime + syncClockStamp);
            map.put(Constant.HAS_SYNC_CLOCK, true);
        }
        //判断是否执行过reset操作，没有执行过，则直接退出执行操作
        if (resetPropMap.isEmpty()) {
            return map;
        }
        //赋值
        Map<String, Object> eventProperties = (Map<String, Object>) map.get(Constant.PROPERTIES);
        Iterator<Map.Entry<String, ConcurrentSkipListMap<Long, RangeValue>>> iterator = resetPropMap.entrySet().iterator();
        while (iterator.hasNext()) {
            //判断当前属性还有没有有效区间
            Map.Entry<String, ConcurrentSkipListMap<Long, RangeValue>> next = iterator.next();
            ConcurrentSkipListMap<Long, RangeValue> rangeMap = next.getValue();
            // Fields whose ranges have all been cleared are pruned from the outer map.
            if (rangeMap.isEmpty()) {
                //没有，则删除外层map中的键值对，退出本次循环
                iterator.remove();
                continue;
            }
            //有，寻找该时间瞬间有没有有效的区间值（key契合：key >= time）
            String key = next.getKey();
            // tailMap is inclusive, giving every range ending at or after the event time. On an
            // event's first rebuild, dateTime is the unshifted value.
            ConcurrentNavigableMap<Long, RangeValue> tailRanges = rangeMap.tailMap(dateTime);
            if (tailRanges.isEmpty()) {
                //没有，则清空内层map的键值对，删除外层map中的键值对，退出本次循环
                rangeMap.clear();
                iterator.remove();
                continue;
            }
            //有，赋值
            for (Map.Entry<Long, RangeValue> rangeValueEntry : tailRanges.entrySet()) {
                // Ranges are visited in ascending end order and every one whose start is at or
                // before the event time writes. For [0,100]→A and [50,200]→B with an event at 80,
                // A is written and then B, so B remains.
                RangeValue rangeValue = rangeValueEntry.getValue();
                //有效值： time >= startDate
                if (dateTime >= rangeValue.getStartDate()) {
                    //赋值
                    if (eventProperties != null) {
                        // Events without a properties map are left unchanged.
                        eventProperties.put(key, rangeValue.getValue());
                    }
                }
            }
        }
        return map;
    }

    /**
     * 添加数据
     *
     * @return 追踪的结果
     */
    private Result addEvent(String distinctId, boolean isLogin, String originDistinctId, String actionType, String event, Map<String, Object> properties) {
        Result ret = new Result();
        try {
            // ENABLE comes from the constructor's validation; when it is false nothing is queued
            // and CLOSE_TOUCH is returned.
            if (!ENABLE) {
                return new Result(false, Code.CLOSE_TOUCH);
            }
            //对数据进行构造
            Map<String, Object> eventProperties = DataBuilder.builder(distinctId, isLogin, originDistinctId, actionType, event, properties, this.superProperties);
            //是否添加成功
            return send(eventProperties);
        } catch (Exception e) {
            // Failures from DataBuilder or send become an unsuccessful Result carrying the
            // exception message.
            e.printStackTrace();
            log(String.format("Touch:addEvent()异常:%s", e.toString()));
            ret.setSuccess(false);
            ret.setMessage(e.getMessage());
            return ret;
        }
    }

    /**
     * 添加数据到队列
     *
     * @param message 数据
     * @return 是否添加成功
     */
    private synchronized Result send(Map<String, Object> message) {
        // Non-blocking offer; it returns false when the deque is at capacity.
        boolean succ = receiveDeque.offer(message);

        // 如果队列数据存满
        // 此处有可能发生数据丢失 即 插入最后一个元素 但是资源被抢之后 补救时已经被上一个线程消费了
        if (!succ) {
            // 移除一个元素(丢失)
            if (receiveDeque.size() == DEFAULT_QUEUE_MAX_SIZE) {
                // The oldest event is evicted only if the deque is exactly full at this moment,
                // making room for the newest. If the second offer still fails, the new event is
                // dropped and FAILURE is returned.
                Map<String, Object> map = receiveDeque.pollFirst();
                if (map != null) {
                    log("埋点sdk队列已满，移除头部信息(pollFirst),数据:" + JSON.toJSONString(map, SerializerFeature.WriteMapNullValue));
                } else {
                    // 说明消费线程已经将队列中的元素都清空 则此处无法移除对应的元素
                    log("埋点sdk队列已满，移除头部信息(pollFirst)时，队列却已被清空");
                }
            }

            // 再次尝试插入
            succ = receiveDeque.offer(message);
            if (!succ) {
                log("埋点sdk添加到队列失败(offer),数据:" + JSON.toJSONString(message, SerializerFeature.WriteMapNullValue));
            }
        }

        // The notify is delivered only if the flush thread is waiting. If it is busy flushing, the
        // signal is lost and the next send waits for another trigger or the timer.
        if (receiveDeque.size() >= ACTUAL_PACK_TASK_NUM) {
            //发送一次数据
            //独占资源锁
            synchronized (lock) {
                lock.notify();
            }
        }
        // The result reports only whether the event was queued, not whether it was delivered.
        return new Result(succ, succ ? Code.SUCCESS : Code.FAILURE);
    }

    /**
     * 初始化操作
     *
     * @param touchProperties 公共属性
     * @param theLogConsumer  日志输出器
     */
    private static void initialize(Map<String, String> touchProperties, LogConsumer theLogConsumer) {
        // Set before construction so constructor log messages reach the consumer.
        logConsumer = theLogConsumer;               //日志输出器
        // Assigned only after the constructor returns, so a throwing constructor leaves instance
        // null.
        instance = new Touch(touchProperties);      //创建对应的类的唯一实例
    }

    /**
     * 私有化构造方法,提供一些默认的
     *
     * @param totalProperties 属性
     */
    private Touch(Map<String, String> totalProperties) {
        //检测数据合法性
        this.ENABLE = DataValidator.checkTouchProperties(totalProperties);
        // Held by reference, not copied.
        this.touchProperties = totalProperties;
        this.superProperties = Collections.synchronizedMap(new HashMap<String, Object>());
        this.resetPropMap = new ConcurrentHashMap<>();

        //收集公共属性 标识：touch.sdk.public.
        Set<String> keys = this.touchProperties.keySet();
        for (String key : keys) {
            // "touch.sdk.public._app_name" becomes "public._app_name", splits into two parts, and
            // adds super property _app_name. "touch.sdk.app.url" splits into "app" and "url" and
            // is skipped.
            String[] split = key.replaceAll("touch\\.sdk\\.", "").split("\\.");
            if (split.length == 2 && split[0].equals("public")) {
                superProperties.put(split[1], this.touchProperties.get(key));
            }
        }

        //触发器:能够触发执行一次异步发送数据的任务数
        String packTaskNum = totalProperties.get(TOUCH_SDK_APP_PACK_TASK_NUM);
        // Only integers greater than 0 are accepted. Values too large for an int make valueOf throw,
        // which aborts construction.
        this.DEFAULT_PACK_TASK_NUM = (packTaskNum != null && Pattern.matches("^[1-9]\\d*$", packTaskNum.trim()))
                ? Integer.valueOf(packTaskNum.trim()) : this.DEFAULT_PACK_TASK_NUM;
        // The trigger count starts at the configured pack size.
        this.ACTUAL_PACK_TASK_NUM = this.DEFAULT_PACK_TASK_NUM;

        //后台发送数据间隔毫秒数
        String sendInterval = totalProperties.get(TOUCH_SDK_APP_SEND_INTERVAL);
        // Unlike the pack size, 0 is accepted here. Digit strings too large for an int throw and
        // abort construction.
        this.DEFAULT_SEND_INTERVAL = (sendInterval != null && Pattern.matches("^\\d+$", sendInterval.trim()))
                ? Integer.valueOf(sendInterval.trim()) : this.DEFAULT_SEND_INTERVAL;

        //发送失败时增加的步长
        String addStepNum = totalProperties.get(TOUCH_SDK_APP_ADD_STEP_NUM);
        // A step of 0 is accepted, in which case failures never raise the trigger count.
        this.DEFAULT_ADD_STEP_NUM = (addStepNum != null && Pattern.matches("^\\d+$", addStepNum.trim()))
                ? Integer.valueOf(addStepNum.trim()) : this.DEFAULT_ADD_STEP_NUM;

        //最大可放置的待发送的消息数
        String queueMaxSize = totalProperties.get(TOUCH_SDK_APP_QUEUE_MAX_SIZE);
        // The pattern rejects 0, so the deque capacity below is at least 1.
        this.DEFAULT_QUEUE_MAX_SIZE = (queueMaxSize != null && Pattern.matches("^[1-9]\\d*$", queueMaxSize.trim()))
                ? Integer.valueOf(queueMaxSize.trim()) : this.DEFAULT_QUEUE_MAX_SIZE;

        try {
            //初始化双端队列
            this.receiveDeque = new LinkedBlockingDeque<>(DEFAULT_QUEUE_MAX_SIZE);
        } catch (Exception e) {
            log(String.format("Touch:初始化创建缓存队列失败:%s", e.getMessage()));
        }

        // The flush thread starts here, before the instance is published by initialize.
        asyncFlush(); //开启异步后台定时任务
    }

    /**
     * 输出日志
     *
     * @param message 所需要输出的日志
     */
    static void log(String message) {
        // Messages are silently dropped when no consumer was supplied.
        if (logConsumer == null) {
            return;
        }
        logConsumer.log(message);
    }
}
