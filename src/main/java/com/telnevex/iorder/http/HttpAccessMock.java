/*
 * Builds a fixed XML response for the temporary-packages query and wraps it in an HttpResult
 * without sending any request. The single method ignores its argument, so every caller gets the
 * same document whatever people count it passes. The document has a Head with Result 1 and an
 * empty ResultMsg. Its Body holds two TempPackage entries, each with an Index, an RS value and two
 * TempPackageDish children.
 */
package com.telnevex.iorder.http;

import com.telnevex.iorder.http.result.HttpResult;

/**
 * 动态转静态Mock
 */
public class HttpAccessMock {

    /**
     * peopleNumber is never read, so the response does not change with it, and a null argument is
     * accepted because nothing dereferences it.
     */
    public static HttpResult<String> getTempPackages(Integer peopleNumber) {
        // The dish entries differ in shape: those in package 01 carry only CPH and SL, while those
        // in package 02 also carry JG, DW, XZBZ and an empty CPZH. Code reading this text has to
        // cope with the absent elements.
        String resp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<root>\n" +
                "    <Head>\n" +
                "        <Type>Response</Type>\n" +
                "        <Result>1</Result>\n" +
                "        <ResultMsg/>\n" +
                "    </Head>\n" +
                "    <Body>\n" +
                "        <TempPackages>\n" +
                "            <TempPackage>\n" +
                "                <Index>01</Index>\n" +
                "                <RS>10</RS>\n" +
                "                <TempPackageDishs>\n" +
                "                    <TempPackageDish>\n" +
                "                        <CPH>8433</CPH>\n" +
                "                        <SL>1</SL>\n" +
                "                    </TempPackageDish>\n" +
                "                    <TempPackageDish>\n" +
                "                            <CPH>8434</CPH>\n" +
                "                            <SL>1</SL>\n" +
                "                    </TempPackageDish>\n" +
                "                </TempPackageDishs>\n" +
                "            </TempPackage>\n" +
                "            <TempPackage>\n" +
                "                <Index>02</Index>\n" +
                "                <RS>10</RS>\n" +
                "                <TempPackageDishs>\n" +
                "                    <TempPackageDish>\n" +
                "                        <CPH>8435</CPH>\n" +
                "                        <SL>1</SL>\n" +
                "                        <JG>0</JG>\n" +
                "                        <DW>例</DW>\n" +
                "                        <XZBZ>1</XZBZ>\n" +
                "                        <CPZH/>\n" +
                "                    </TempPackageDish>\n" +
                "                    <TempPackageDish>\n" +
                "                         <CPH>8436</CPH>\n" +
                "                         <SL>1</SL>\n" +
                "                         <JG>0</JG>\n" +
                "                         <DW>例</DW>\n" +
                "                         <XZBZ>1</XZBZ>\n" +
                "                         <CPZH/>\n" +
                "                    </TempPackageDish>\n" +
                "                </TempPackageDishs>\n" +
                "            </TempPackage>\n" +
                "        </TempPackages>\n" +
                "    </Body>\n" +
                "</root>";
        // The XML is handed over unparsed as the result's payload, so any parsing is left to
        // whoever reads the HttpResult.
        return new HttpResult<String>(resp);
    }
}
