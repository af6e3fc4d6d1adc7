package com.beltarex.gsmlib.cellmetrics;

/**
 * Mutable stats for one cell id. The strengths and the serving time start at zero.
 */
public class CellStats {
  public final int category;
  public int minStrength = 0;
  public int maxStrength = 0;
  public long servingTime;

  public CellStats(int category) {
    this.category = category;
  }
}
