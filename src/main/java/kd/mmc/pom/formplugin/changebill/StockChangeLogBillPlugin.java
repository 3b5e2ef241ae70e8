package kd.mmc.pom.formplugin.changebill;

/** Named only as the logger category of PartReplaceRecordBillPlugin. */
public class StockChangeLogBillPlugin {
}
