/*
 * Performs an HTTP request and reports the outcome to a target. setConfig arranges a POST of the
 * config body and setSource a GET of the source URL, and each setter also replaces the target, so
 * the last non-null one set decides who is told. execute resets the shared callback, failure flag
 * and content, then runs the POST and/or the GET. deliver must come after execute: it reads the
 * failed flag and hands the target either the callback or the body text.
 */
package com.mivodor.fetch;

import android.text.TextUtils;

import com.mivodor.request.api.Config;
import com.mivodor.request.api.RequestTask;
import com.mivodor.request.api.Source;
import com.mivodor.request.Target;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpFetcher implements RequestTask {

    private Config config;
    private Source source;
    /**
     * Response body with line breaks removed; null until a 200 response is read.
     */
    private String content;
    private Target target=null;
    /**
     * Set by every error path; deliver uses it to choose between onFailure and onSuccess.
     */
    private boolean failed=false;
    /**
     * Carries the error code and message: 4 for a 404, 5 for a malformed URL, 6 for any other
     * status or an I/O error.
     */
    Callback callback;

    private void fetch(){
        HttpURLConnection connection=null;
        BufferedReader reader=null;
        String address=source.getUrl();
        try {
            URL url=new URL(address);
            connection=(HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connecting may take 15 s and each read may wait 5 s; a timeout raises an IOException
            // and is reported with code 6.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(5000);
            // Only 200 yields a body; other success codes such as 204 fall to the default case and
            // count as failures.
            int responseCode=connection.getResponseCode();
            switch (responseCode){
                case HttpURLConnection.HTTP_OK:{
                    InputStream in=connection.getInputStream();
                    InputStreamReader inputStreamReader=new InputStreamReader(in);
                    reader=new BufferedReader(inputStreamReader);
                    content="";
                    String line;
                    // readLine drops line terminators, so a body "a\nb" is stored as "ab".
                    while ((line=reader.readLine())!=null){
                        content+=line;
                    }
                    break;
                }
                case HttpURLConnection.HTTP_NOT_FOUND:{
                    callback.setCode(4);
                    callback.setMessage("资源没有找到");
                    failed=true;
                    break;
                }
                // Any other status is reported like an error read from the connection.
                default:{
                    callback.setCode(6);
                    callback.setMessage("网络错误");
                    failed=true;
                    break;
                }
            }
        } catch (MalformedURLException e) {
            callback.setCode(5);
            callback.setMessage("url无效");
            failed=true;
        } catch (IOException e) {
            //网络错误
            callback.setCode(6);
            callback.setMessage("网络错误");
            failed=true;
        }finally {
            if (reader!=null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection!=null){
                connection.disconnect();
            }
        }
    }

    private void post(){
        HttpURLConnection connection=null;
        PrintWriter out=null;
        BufferedReader reader=null;
        String address=config.getUrl();
        String data=config.getBody();
        try {
            URL url=new URL(address);
            connection=(HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(5000);
            // The body is written before getResponseCode, since asking for the response sends the
            // request and closes the output side.
            out=new PrintWriter(connection.getOutputStream());
            out.write(data);
            out.flush();
            int responseCode=connection.getResponseCode();
            switch (responseCode){
                case HttpURLConnection.HTTP_OK:{
                    InputStream in=connection.getInputStream();
                    InputStreamReader inputStreamReader=new InputStreamReader(in);
                    reader=new BufferedReader(inputStreamReader);
                    content="";
                    String line;
                    // Same line joining as in the GET path: terminators are lost.
                    while ((line=reader.readLine())!=null){
                        content+=line;
                    }
                    break;
                }
                case HttpURLConnection.HTTP_NOT_FOUND:{
                    //请求失败
                    callback.setCode(4);
                    callback.setMessage("资源没有找到");
                    failed=true;
                    break;
                }
                default:{
                    callback.setCode(6);
                    callback.setMessage("网络错误");
                    failed=true;
                    break;
                }
            }
        } catch (MalformedURLException e) {
            callback.setCode(5);
            callback.setMessage("url无效");
            failed=true;
        } catch (IOException e) {
            //网络错误
            callback.setCode(6);
            callback.setMessage("网络错误");
            failed=true;
        }finally {
            if (reader!=null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection!=null){
                connection.disconnect();
            }
            // The writer is closed last, after the connection has been released.
            if (out!=null){
                out.close();
            }
        }
    }

    @Override
    public void execute() {
        // A fresh callback and result per run, so the codes set below belong to this execution.
        callback=new Callback();
        failed=false;
        content=null;
        // With both a config and a source set, the POST runs first and then the GET; a 200 from
        // the GET replaces content, but a failure already flagged by the POST stays set.
        if (config!=null){
            post();
        }
        if (source!=null){
            fetch();
        }
    }

    @Override
    public void setSource(Source source) {
        this.source=source;
        // Passing null leaves the previous target in place.
        if (source!=null){
            this.target=this.source.getTarget();
        }
    }

    @Override
    public void setConfig(Config config) {
        this.config=config;
        // As with setSource, null keeps the earlier target.
        if (config!=null) {
            this.target = this.config.getTarget();
        }
    }

    @Override
    public void deliver() {
            //处理结果或者错误
        if (failed){
            // Without a target the result is dropped silently.
            if (target!=null) {
                target.onFailure(callback);
            }
        }else {
            // A 200 response with an empty body calls neither method, so the target hears nothing.
            if (target!=null && !TextUtils.isEmpty(content)) {
                target.onSuccess(content);
            }
        }
    }
}
