/*
 * Lays out one table row, such as a product with its quantity and amount, on a print builder,
 * using column positions taken from PrintFormatSpans. sortProductTextItem pairs each text with the
 * span at the same index, sorts the columns by start, and splits the name column into pieces that
 * fit before the next column. print then writes the first piece together with all other columns on
 * the current line, padding with spaces. Each further name piece goes on its own new line,
 * indented to the name column's start.
 */
package com.telnevex.printer.format;

import com.telnevex.printer.model.PrintLineParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PrintLineUtil {


    public static void print(PrintLineParam p, List<PrintFormatSpan> listSpan, int nameIndex, PrintText... printTexts) {

        SortProductTextItemResult result = sortProductTextItem(listSpan, nameIndex, printTexts);
        List<PrintPatternItem> textList = result.items;
        List<PrintText> texts = result.nameLines;
        // The first name piece belongs to the row that holds every column; later pieces carry only
        // name text.
        for (int i = 0; i < texts.size(); i++) {
            PrintText text = texts.get(i);
            if (i == 0) {
                // len counts the columns already written on this row, so right-aligned text can be
                // padded to finish exactly at its span's end.
                int len = 0;
                for (int ii = 0; ii < textList.size(); ii++) {
                    PrintPatternItem item = textList.get(ii);
                    int start = item.getStart();
                    int end = item.getEnd();
                    int itemLen = item.getText().length();
                    PrintText leftSpace;
                    PrintText rightSpace;
                    // Example: after 36 columns are written, a right-aligned "12.50" in a span
                    // ending at 47 gets 47 - 5 - 36 = 6 leading spaces. A left-aligned item gets
                    // no leading space and instead pads after itself up to the next item's start:
                    // "2" at 22, with the next item at 36, is followed by 13 spaces.
                    if (item.getAlign() == PrintPatternItem.Align.RIGHT) {
                        leftSpace = PrintUtil.getSpaceCharWithLen(end - itemLen - len);
                        rightSpace = PrintUtil.getSpaceCharWithLen(0);
                    } else {
                        leftSpace = PrintUtil.getSpaceCharWithLen(0);
                        if (ii < textList.size() - 1) {
                            PrintPatternItem next = textList.get(ii + 1);
                            rightSpace = PrintUtil.getSpaceCharWithLen(next.getStart() - (start + itemLen));
                        } else {
                            rightSpace = PrintUtil.getSpaceCharWithLen(0);
                        }
                    }
                    len += leftSpace.length() + itemLen + rightSpace.length();
                    p.builder.addText(leftSpace.toString());
                    p.builder.addText(item.getText().toString());
                    p.builder.addText(rightSpace.toString());
                }
            } else {
                p.builder.newLine();
                PrintText spaceText = PrintUtil.getSpaceCharWithLen(result.nameStart);
                p.builder.addText(spaceText.toString());
                p.builder.addText(text.toString());
            }
        }
    }

    private static class SortProductTextItemResult {
        List<PrintPatternItem> items;
        List<PrintText> nameLines;
        int nameStart;
    }

    /**
     * 获取要打印的列表
     * 名称可能是多行，需要考虑商品名的对齐显示
     */
    @SuppressWarnings("Convert2Diamond")
    private static SortProductTextItemResult sortProductTextItem(List<PrintFormatSpan> listSpan, int nameIndex, PrintText... printTexts) {
        if (listSpan == null)
            throw new RuntimeException("没有@F元素在模版中");
        if (printTexts == null)
            throw new RuntimeException("无可打印Text");
        if (printTexts.length > listSpan.size())
            throw new RuntimeException("打印元素个数大于模版中@F定义个数");

        List<PrintPatternItem> list = new ArrayList<PrintPatternItem>();
        int printLen = printTexts.length;
        for (int i = 0; i < printLen; i++) {
            PrintText text = printTexts[i];
            PrintFormatSpan span = listSpan.get(i);
            PrintPatternItem.Align align = PrintPatternItem.Align.LEFT;
            // When there is more than one text, the last is right-aligned; a single text stays
            // left-aligned.
            if (printLen > 1 && i == printLen - 1) {
                align = PrintPatternItem.Align.RIGHT;
            }
            list.add(new PrintPatternItem(span.start, span.end, align, text));
        }

        Collections.sort(list, new Comparator<PrintPatternItem>() {
            @Override
            public int compare(PrintPatternItem lhs, PrintPatternItem rhs) {
                return lhs.start > rhs.start ? 1 : lhs.start < rhs.start ? -1 : 0;
            }
        });

        SortProductTextItemResult result = new SortProductTextItemResult();
        //名称拆分
        PrintPatternItem nameItem = list.get(nameIndex);
        int start = nameItem.start;
        int end = nameItem.end;
        // The name may run up to the next column's start; only the last column is bounded by its
        // own end. Example: a name at 0 with the next column at 22 is split with splitByLen(20).
        if (list.size() - 1 > nameIndex) {   //不是最后一个
            end = list.get(nameIndex + 1).start; //范围是取下一个点
        }
        PrintText nameText = printTexts[nameIndex];
        result.nameLines = nameText.splitByLen(end - start - 2);   //-2 预留间隔
        // An empty name yields no pieces, so the whole text is kept as the single line and get(0)
        // below always has an element.
        if (result.nameLines.isEmpty()) {
            result.nameLines = new ArrayList<PrintText>();
            result.nameLines.add(nameText);
        }
        result.nameStart = start;
        nameItem.text = result.nameLines.get(0);
        result.items = list;
        return result;
    }

}
