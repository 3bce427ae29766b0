/*
 * Holds one skin's details (id, name, author, size, zip URL and image URL) as public fields that
 * the constructor sets directly.
 */
package com.norvezo.cartoon.bean;

public class SkinDetail {
   public long skinId;
   public String skinName;
   public String authorName;
   public long size;
   public String zipUrl;
   public String imageUrl;

   public SkinDetail(long skinId,String skinName,String authorName, long size,String zipUrl,String imageUrl){
	   this.skinId=skinId;
	   this.skinName=skinName;
	   this.authorName=authorName;
	   this.size=size;
	   this.zipUrl=zipUrl;
	   this.imageUrl=imageUrl;
    }
}
