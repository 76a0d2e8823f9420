/*
 * Sends JSON to a tracking server and fetches server time through one lazily created HttpUtils
 * client. sendPost signs each request with an MD5 of the timestamp, appkey and appsecret, adds
 * these as query parameters, and may Base64-encode the body. sendPost calls buildHttpClient before
 * it reads base64Encoder, so the encoder is set by the time it is used.
 */
package com.talsario.sdk.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HttpUtil {

    private static volatile HttpUtils httpClient;
    private static Base64.Encoder base64Encoder;

    /**
     * Double-checked locking: base64Encoder is written before the volatile httpClient, so a thread
     * that sees a non-null client also sees the encoder.
     */
    private static HttpUtils buildHttpClient() throws Exception {
        if (httpClient == null) {
            try {
                synchronized (HttpUtil.class) {
                    if (httpClient == null) {
                        base64Encoder = Base64.getEncoder();
                        httpClient = new HttpUtils();
                    }
                }
            } catch (Exception e) {
                throw new Exception("组件okHttpClient初始化失败",e);
            }
        }
        return httpClient;


    }

    public static Response sendPost(String url, String appkey, String appsecret, String jsonStr) throws Exception {
        if(url==null||url.trim().length()==0){
            throw new Exception("埋点服务器url无效，无法发送埋点数据");
        }
        if(appkey==null||appkey.trim().length()==0){
            throw new Exception("埋点服务器url无效，无法发送埋点数据");
        }
        if(appsecret==null||appsecret.trim().length()==0){
            throw new Exception("埋点服务器url无效，无法发送埋点数据");
        }
        //获取时间戳
        long time=System.currentTimeMillis();

        //时间戳_AppKey_AppSecret
        String md5Param=MD5Utils.getMD5String(String.format("%s_%s_%s",time,appkey,appsecret));

        // With time 1000 and appkey k, this gives url?appkey=k&token=<md5>&t=1000, with the values
        // inserted as they are and not URL-encoded.
        String finalUrl=String.format("%s?appkey=%s&token=%s&t=%s",url,appkey,md5Param,time);

        HttpUtils httpclient = buildHttpClient();
        try {
            String requestData;
            //url含encryption时以Base64编码传输
            if(url.contains("encryption")){
                // The substring may appear anywhere in the url, host included, and the body then
                // becomes Base64 of its UTF-8 bytes.
                requestData = base64Encoder.encodeToString(jsonStr.getBytes(StandardCharsets.UTF_8));
            }else{
                requestData=jsonStr;
            }
            // Both timeouts are 20,000 ms. Only an IOException is wrapped with the url, and other
            // exceptions pass through unchanged.
            return httpclient.postJson(finalUrl, requestData, 20 * 1000, 20 * 1000,null);
        } catch (IOException e) {
            throw new Exception("向埋点服务器<"+finalUrl+">发送数据失败",e);
        }
    }

    public static Response getSyncDateTime(String url) throws Exception {
        if(url==null||url.trim().length()==0){
            throw new Exception("埋点服务器获取时钟url无效，无法发送埋点数据");
        }
        HttpUtils httpclient = buildHttpClient();
        try {
            return httpclient.getJson(url, 20 * 1000, 20 * 1000,null);
        } catch (IOException e) {
            throw new Exception("向埋点服务器<"+url+">发送数据失败",e);
        }
    }


}
