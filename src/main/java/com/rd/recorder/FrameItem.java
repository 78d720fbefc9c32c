/*
 * Holds one overlay item read from JSON: its size, id, type, and either a relative position for
 * type 1 or an anchor for type 2. It also has a bitmap field that recycle frees.
 */
package com.rd.recorder;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FrameItem {
    double[] position = null;//1:left,top
    String path;
    Bitmap bitmap;
    String name;
    int width;
    int height;
    int layout;//1:普通图片 类型 2：水印类型
    int index;

    int anchor;
    void recycle()
    {
        if(null!= bitmap)
        {
            if(!bitmap.isRecycled())
            {
                bitmap.recycle();
            }
            bitmap=null;
        }
    }

    FrameItem(JSONObject jsonObject)
    {
        // A missing required key stops parsing at that point and the exception is swallowed,
        // leaving the later fields at their defaults; type defaults to 1.
        try {
            width = jsonObject.getInt("width");
            height = jsonObject.getInt("height");

            name = jsonObject.getString("id");
            layout = jsonObject.optInt("type",1);
            if(layout == 2)
            {
                anchor = jsonObject.getInt("pPoint");
            }
            else if(layout==1){
                position= new double[2];
                JSONArray jsonArray = jsonObject.getJSONArray("position");
                position[0] = jsonArray.getDouble(0);
                position[1] = jsonArray.getDouble(1);
            }


        } catch (JSONException e) {

        }


    }

}
