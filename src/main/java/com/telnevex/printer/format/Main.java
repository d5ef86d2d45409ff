/*
 * Parses a sample daily-report template with PrintUtil.parsePrintLines, then prints each resulting
 * PrintLine to standard output, followed by the elapsed time in milliseconds.
 */
package com.telnevex.printer.format;

import java.util.List;

public class Main {

    /**
     * Template text in the form the parser reads: #{...} placeholders, bracketed and @-marked
     * sections, and dashed rules. Inside a placeholder, the padding spaces count toward the width
     * that PrintReplaceUtil.replace keeps when a shorter value is filled in. For instance, "#{接待人数
     * }" spans ten columns (four two-column characters plus two spaces), so the value "12" is
     * followed by eight spaces and the second column stays in place.
     */
    private static final String template = "          [WHBC#{日期MM-dd} 日报表CWHB]\n" +
            "-----------------------------------------------@W\n" +
            "接待人数:#{接待人数  }     开台总数:#{开台总数}\n" +
            "人均消费:#{人均消费  }     台均消费:#{台均消费}\n" +
            "-----------------------------------------------\n" +
            "消费总额:#{消费总额  }     优惠总额:#{优惠总额}\n" +
            "抹零总额:#{抹零总额  }     应收合计:#{应收合计}\n" +
            "减免合计:#{减免合计  }     折扣合计:#{折扣合计}\n" +
            "实收金额:#{实收金额  }\n" +
            "-----------------------------------------------\n" +
            "现金充值:#{现金充值  }     其他充值:#{其他充值}\n" +
            "充值合计:#{充值合计  }     返利合计:#{返利合计}\n" +
            "-----------------------------------------------\n" +
            "应缴现金总计：[WHB#{应缴现金总计}WHB]\n" +
            "\n" +
            "[B消费类目B]\n" +
            "-----------------------------------------------\n" +
            "类目                  数量                金额\n" +
            "-----------------------------------------------\n" +
            "#{消费类目列表}\n" +
            "-----------------------------------------------\n" +
            "#{消费类目合计}\n" +
            "\n" +
            "[B付款科目B]\n" +
            "-----------------------------------------------\n" +
            "付款类型             账单数               金额\n" +
            "-----------------------------------------------\n" +
            "#{付款科目列表}\n" +
            "-----------------------------------------------\n" +
            "#{付款科目合计}\n" +
            "\n" +
            "[B商品类目B]\n" +
            "-----------------------------------------------\n" +
            "名称                  数量                金额\n" +
            "-----------------------------------------------\n" +
            "#{商品类目列表}\n" +
            "-----------------------------------------------\n" +
            "#{商品类目合计}\n" +
            "\n" +
            "-----------------------------------------------\n" +
            "制表  人：#{制表人}\n" +
            "制表时间：#{制表时间}\n" +
            "门店名称：#{门店名称}";


    public static void main(String[] args) {
        // The start time is taken before parsing, so the printed difference covers both parsing
        // and writing out all the lines.
        long st = System.currentTimeMillis();
        List<PrintLine> lines = PrintUtil.parsePrintLines(template);

        for(PrintLine line : lines){
            System.out.println(line);
        }
        System.out.println(System.currentTimeMillis() - st);
    }

}
