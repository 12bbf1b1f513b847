/*
 * Reads the bundled asset gameconfig.json once, at construction, and exposes its gameId and
 * gameDataPackageURL strings. Any failure is logged and leaves the fields not yet read as null,
 * whether the asset is missing, the JSON is malformed or a key is absent. Since gameId is read
 * first, a missing gameId leaves both fields null. With a null AssetManager nothing is read.
 */
package com.melvolix.game20160908092000;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.json.JSONTokener;

public class GLGameConfig {
    public String gameId = null;
    public String gameDataPackageURL = null;

    public GLGameConfig(AssetManager assets) {
        if (assets != null) {
            try {
                InputStream jsonInputStream = assets.open("gameconfig.json", AssetManager.ACCESS_BUFFER);
                if (jsonInputStream != null) {
                    try {
                        InputStreamReader inputStreamReader= new InputStreamReader(jsonInputStream);
                        BufferedReader bufferReader = new BufferedReader(inputStreamReader);
                        StringBuffer jsonStringBuffer = new StringBuffer();
                        String stringLine = bufferReader.readLine();
                        // Lines are joined without their line breaks, which JSON allows because no
                        // break is needed between tokens.
                        while(stringLine != null){
                            jsonStringBuffer.append(stringLine);
                            stringLine = bufferReader.readLine();
                        }
                        String jsonString = jsonStringBuffer.toString();
                        JSONTokener jsonParser = new JSONTokener(jsonString);
                        if(jsonParser != null){
                            // The top-level value must be a JSON object. Otherwise the cast throws
                            // and the inner catch logs it.
                            JSONObject json = (JSONObject) jsonParser.nextValue();
                            this.gameId = json.getString("gameId");
                            this.gameDataPackageURL = json.getString("gameDataPackageURL");
                        }
                    }catch(Exception e) {
                        GSBaseLog.error("加载GameConfig出错:\n" + e.toString());
                    }
                    // The close comes after the inner catch, so the stream is closed even when
                    // parsing fails. A failure in close itself goes to the outer catch.
                    jsonInputStream.close();
                }
            } catch (Exception e) {
                GSBaseLog.error("加载GameConfig出错:\n" + e.toString());
            }
        }
    }
}
