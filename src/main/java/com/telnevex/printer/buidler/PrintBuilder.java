/*
 * Builds a print job as an ordered list of byte chunks, and getData joins them into one array.
 * Text is encoded and appended, while formatting bytes come from the PrinterCommand taken from the
 * Printer. Text is also kept in mAddStringBuffer so the aligned addText overload can measure what
 * is already on the current line. The addLineText overloads pad two or three columns with spaces,
 * using PrintText lengths scaled by a word width.
 */
package com.telnevex.printer.buidler;

import com.telnevex.printer.Printer;
import com.telnevex.printer.PrinterCommand;
import com.telnevex.printer.format.PrintLine;
import com.telnevex.printer.format.PrintText;
import com.telnevex.printer.format.PrintUtil;
import com.telnevex.printer.model.PrintLineParam;
import com.telnevex.printer.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PrintBuilder{

    protected Printer printer;
    /**
     * addLast skips null or empty arrays but addFirst does not, and getData reads the length of
     * every entry.
     */
    protected LinkedList<ByteArray> buffer = new LinkedList<>();
    protected PrinterCommand command;
    protected int paperWidth;
    /**
     * Side data only; in this class it never reaches the byte output, and put replaces an existing
     * key.
     */
    protected HashMap<String,String> extParamMap = new HashMap<>();
    protected Long createTime;

    public PrintBuilder(Printer printer) {
        this();
        this.printer = printer;
        this.command = printer.getCommand();
        this.paperWidth = printer.getPaperWidth();
    }

    /**
     * Leaves printer and command null and paperWidth 0, so methods that call this.command throw
     * NullPointerException until that field is set.
     */
    public PrintBuilder() {
    }

    public void addLast(byte[] bytes){
        if(bytes != null && bytes.length > 0){
            this.buffer.addLast(new ByteArray(bytes));
        }
    }

    public void addLast(ArrayList<byte[]> arrList){
        for (byte[] arr : arrList){
            addLast(arr);
        }
    }

    public void addExtParam(String key, String value){
        this.extParamMap.put(key, value);
    }

    public String getExtParam(String key){
        return this.extParamMap.get(key);
    }

    public void clearExtParam(){
        this.extParamMap.clear();
    }

    public void setCreateTime(Long createTime){
        this.createTime = createTime;
    }

    public Long getCreateTime(){
        return createTime;
    }

    public void addFirst(byte[] bytes){
        this.buffer.addFirst(new ByteArray(bytes));
    }

    public void addCommand(Command command){
        if(command == null)
            return;
        this.addLast(command.getBytes());
    }

    public void newLine(){
        this.addText("\n");
    }

    public void cupPaper(){
        this.addLast(new byte[]{});
    }

    /**
     * A null p, or any textAlign other than RIGHT or CENTER (LEFT included), appends line as is;
     * RIGHT and CENTER prepend spaces measured against the text after the last newline.
     */
    public void addText(PrintLineParam p, String line) {
        StringBuilder bb = new StringBuilder();
        if(p == null){
            bb.append(line);
        }else if(p.textAlign == TextAlign.RIGHT){
            String leftLine = currentExistLine();
            PrintText tL = PrintUtil.parseText(leftLine);
            PrintText tR = PrintUtil.parseText(line);
            // The line should end at paperWidth: with paperWidth 32, 10 units already on the line
            // and a 6-unit line, getSpaceCharWithLen is given 16.
            int spaceLen = this.paperWidth - (tL.length() + tR.length());
            String addText = PrintUtil.getSpaceCharWithLen(spaceLen) + line;
            bb.append(addText);
        }else if(p.textAlign == TextAlign.CENTER){
            String leftLine = currentExistLine();
            PrintText tL = PrintUtil.parseText(leftLine);
            PrintText tC = PrintUtil.parseText(line);
            // With paperWidth 32, wordWidth 1 and a 6-unit line, this computes 16 - 3 + 0.5 =
            // 13.5, truncated to 13; if the current line already runs past that point, the text
            // starts one unit after it.
            int cStart = (int)(this.paperWidth / p.wordWidth / 2f - ((float)tC.length() / 2) + 0.5f);
            if(tL.length() > cStart){
                cStart = tL.length() + 1;
            }
            int spaceLen = cStart - tL.length();
            String addStr = PrintUtil.getSpaceCharWithLen(spaceLen) + line;
            bb.append(addStr);
        }else{
            bb.append(line);
        }
        this.addText(bb.toString());
    }

    private transient StringBuilder mAddStringBuffer = new StringBuilder();

    /**
     * Only text after a newline found past index 0 counts, so with no newline yet, or only a
     * leading one, the result is empty.
     */
    private String currentExistLine(){
        String Stringa = mAddStringBuffer.toString();
        if(StringUtil.isEmpty(Stringa)){
            return "";
        }
        int index = Stringa.lastIndexOf("\n");
        if(index > 0){
            return Stringa.substring(index + 1);
        }else{
            return "";
        }
    }

    public void addText(String text){
        // The raw text is stored before line endings are normalized, so this buffer can still hold
        // \r while the queued bytes use \n only.
        mAddStringBuffer.append(text);
        String content = text.replace("\r\n", "\n").replace("\r", "\n");
        // If encoding throws, the text stays recorded for measuring but no bytes are queued.
        try {
            this.addLast(content.getBytes(""));
        } catch (Exception e) {
        }
    }

    public byte[] getData() {
        int len = 0;
        for(ByteArray array : buffer){
            len += array.arrays.length;
        }
        byte[] data = new byte[len];
        int pos = 0;
        for(ByteArray array : buffer){
            System.arraycopy(array.arrays, 0, data, pos, array.arrays.length);
            pos += array.arrays.length;
        }
        return data;
    }

    /**
     * The list holds the chunk arrays themselves, not copies.
     */
    public ArrayList<byte[]> getArrayData() {
        ArrayList<byte[]> buffer = new ArrayList<>();

        for(ByteArray array : this.buffer){
            buffer.add(array.arrays);
        }

        return buffer;
    }

    public void printPhoto(byte[] bytes){
        this.center();
        this.addLast(bytes);
    }

    public void resetFormat() {
        this.addLast(this.command.resetFormat());
    }

    public void setPaperWidth(int paperWidth) {
        this.paperWidth = paperWidth;
    }

    public void addLineText(String left, String center, String right) {
        this.addLineText(this.paperWidth,left,center,right);
    }

    public void addLineText(int totalWidth, int wordWidth, String left, String right) {
        PrintText tL = PrintUtil.parseText(left);
        PrintText tR = PrintUtil.parseText(right);
        this.addLineText(totalWidth, wordWidth, tL, tR);
    }

    public void addLineText(int totalWidth, int wordWidth, PrintText tL, PrintText tR) {
        // For example, totalWidth 32, wordWidth 2 and texts of 5 and 6 units leave 32 - 22 = 10,
        // which gives 10 / 2 = 5 spaces.
        final int spaceLength = totalWidth - (tL.length() + tR.length()) * wordWidth;
        String sb = tL.toString() +
                PrintUtil.getSpaceCharWithLen(spaceLength / wordWidth) +
                tR.toString();
        this.addText(sb);
    }

    public void addLineText(int totalWidth, String left, String center, String right) {
        this.addLineText(totalWidth,1,left,center,right);
    }

    public void addLineText(int totalWidth, int wordWidth, PrintText tL, PrintText tC, PrintText tR) {
        final int centLen = tC.length() * wordWidth;
        final int rightLen = tR.length() * wordWidth;
        // With totalWidth 32, wordWidth 1 and lengths 3, 4 and 5, cStart is 14, so 11 spaces come
        // before the center text. The right text starts at 27, so 9 spaces come before it, and the
        // line totals 32.
        int cStart = (int) ((totalWidth - centLen) / 2f);// 中分点位置
        int leftLen = tL.length() * wordWidth;
        int centSpaceLen = (cStart - leftLen) / wordWidth;
        // When the left text reaches past cStart, the center text follows it directly and the
        // right gap is measured from there.
        if (centSpaceLen < 0) {
            centSpaceLen = 0;
            cStart = leftLen;
        }
        int rStart = totalWidth - rightLen;
        int rightSpaceLen = (rStart - (cStart + centLen)) / wordWidth;
        if (rightSpaceLen < 0) {
            rightSpaceLen = 0;
        }
        String text = ""  + tL +
                PrintUtil.getSpaceCharWithLen(centSpaceLen) +
                tC + PrintUtil.getSpaceCharWithLen(rightSpaceLen) +
                tR;
        this.addText(text);
    }

    public void addLineText(int totalWidth, int wordWidth, String left, String center, String right) {
        PrintText tL = PrintUtil.parseText(left);
        PrintText tC = PrintUtil.parseText(center);
        PrintText tR = PrintUtil.parseText(right);
        this.addLineText(totalWidth, wordWidth, tL, tC, tR);
    }

    /**
     * Builds a filtered copy and swaps it in, dropping each chunk for which ByteArray.isChCmd is
     * true.
     */
    public synchronized void removeChinese(){
        LinkedList<ByteArray> array = new LinkedList<>();
        for(ByteArray a : this.buffer){
            if(!a.isChCmd())
                array.add(a);
        }
        this.buffer = array;
    }

    private void chinese() {
        this.addCommand(this.command.chinese());
    }

    public void beep(){
        this.addCommand(this.command.beep());
    }

    public void doubleWidthHeightBold(){
        this.addCommand(this.command.doubleWidthHeightBold());
    }

    public void doubleWidthHeight(){
        this.addCommand(this.command.doubleWidthHeight());
    }

    public void doubleWidthBold(){
        this.addCommand(this.command.doubleWidthBold());
    }

    public void doubleHeightBold(){
        this.addCommand(this.command.doubleHeightBold());
    }

    public void doubleWidth(){
        this.addCommand(this.command.doubleWidth());
    }

    public void doubleHeight(){
        this.addCommand(this.command.doubleHeight());
    }

    public void bold(){
        this.addCommand(this.command.bold());
    }

    public void center(){
        this.addCommand(this.command.center());
    }

    public void right(){
        this.addCommand(this.command.right());
    }

    public void left(){
        this.addCommand(this.command.left());
    }

    public void normal(){
        this.addCommand(this.command.normal());
    }

    public void openMoneyBox() {
        this.addCommand(this.command.openMoneyBox());
    }

    /**
     * Does nothing in this class; the lines are not read.
     */
    public void beforePrint(List<PrintLine> lines) {
    }
}
