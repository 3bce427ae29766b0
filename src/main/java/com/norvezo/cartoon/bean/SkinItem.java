/*
 * Holds a skin's id, name and preview string as public fields that the constructor sets.
 */
package com.norvezo.cartoon.bean;

public class SkinItem {
 public long skinId;
 public String skinName;
 public String preview;

 public SkinItem(long skinId, String skinName, String preview){
  this.skinId=skinId;
  this.skinName=skinName;
  this.preview=preview;
  }
}
