/*
 * Maps each char of a string to an int and back. Even char codes become 2c+16 and odd ones become
 * c+18, and both keep their parity, so decode picks the inverse formula from the parity alone.
 */
package com.evtatro.android_independent_video_sdk.util;

public class CharCodec {
    public  String decode(int[] ii){
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<ii.length;i++){
            int j=ii[i];
            // For example, 'B' (66) encodes to 148, which is even, so (148-16)/2 gives 66 back.
            if(j%2==0){
                j=(j-16)/2;
            }else{
                j=j-18;
            }
            sb.append((char)j);
        }
        return sb.toString();
    }


    public int[] encode(String string){
        char[] chars=string.toCharArray();
        int[] ai=new int[chars.length];
        for(int i=0;i<chars.length;i++){
            int j=chars[i];
            if(j%2==0){
                ai[i]=j*2+16;
            }else{
                ai[i]=j+18;
            }
        }
        String string2="";
        for(int i=0;i<ai.length;i++){
            string2 += ai[i] + ",";
        }
        return ai;
    }
}
