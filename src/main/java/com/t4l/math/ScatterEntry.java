/*
 * Holds one scatter point with an occurrence count that starts at 1. The two-argument constructor
 * leaves z at 0, and equality compares only x, y and z.
 */
package com.t4l.math;

class ScatterEntry{
  
  int occurance = 1;
  
  double x;
  
  double y;
  
  double z;
  
  public ScatterEntry(double x, double y){
    this.x = x;
    this.y = y;
  }
  
  public ScatterEntry(double x, double y, double z){
    this.x = x;
    this.y = y;
    this.z = z;
  }
  
  public boolean equals(Object obj){
    if(!(obj instanceof ScatterEntry)) return false;
    if(obj == this) return true;
    ScatterEntry s = (ScatterEntry)obj;
    if(s.x == this.x && s.y == this.y && s.z == this.z) return true;
    return false;
  }
  
  public void incrementOccurance(){
    this.occurance++;
  }
  
}
