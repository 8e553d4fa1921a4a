package com.cyvitix.billinglibrary;

/** A product that the game asks for: its id and BillingClient.SkuType. */
public class PurchaseData {
  public String SkuName;
  public String SkuType;
}
