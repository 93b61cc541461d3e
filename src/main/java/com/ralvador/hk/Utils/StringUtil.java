/*
 * Maps a body-measurement title to a display label with its unit in brackets.
 */
package com.ralvador.hk.Utils;

public class StringUtil
{
    /**
     * Each check compares the trimmed title with one fixed string. On a match it appends a unit
     * such as (Kg), (%), (Litre), (kcal), (kg/m2) or (cm2) to the untrimmed title, or returns the
     * title alone for two unitless entries. All checks run, but matching strings always yield the
     * same label, so order never changes the result. An unmatched title returns an empty string,
     * and a null title throws on trim.
     */
    public static String getUnitsTitle(String title)
    {
        //（健康生活綜合指數、體重、骨骼肌重、體脂肪重、體質量指數、體脂肪率、腰臀比例、細胞內水、細胞外水、蛋白質、礦物、體脂肪重、水腫指數、基礎代謝率、內臟脂肪）

        String content = "";
        // A title with leading or trailing spaces still matches, and the suffix keeps the original
        // spacing: a matched title with one trailing space becomes the title, that space, then the
        // unit.
        if (title.trim().equals("\u5065\u5eb7\u751f\u6d3b\u7d9c\u5408\u6307\u6578"))
        {
            content = title + "(%)";
        }
        if (title.trim().equals("\u9ad4\u91cd"))
        {
            content = title + "(Kg)";
        }
        if (title.trim().equals("\u9aa8\u9abc\u808c\u91cd"))
        {
            content = title + "(Kg)";
        }
        if (title.trim().equals("\u9ad4\u8102\u80aa\u91cd"))
        {
            content = title + "(Kg)";
        }
        if (title.trim().equals("\u9ad4\u8cea\u91cf\u6307\u6578"))
        {
            content = title + "(kg/m2)";
        }
        if (title.trim().equals("\u9ad4\u8102\u80aa\u7387"))
        {
            content = title + "(%)";
        }
        if (title.trim().equals("\u8170\u81c0\u6bd4\u4f8b"))
        {
            content = title;
        }
        if (title.trim().equals("\u7d30\u80de\u5167\u6c34"))
        {
            content = title + "(Litre)";
        }
        if (title.trim().equals("\u7d30\u80de\u5916\u6c34"))
        {
            content = title + "(Litre)";
        }
        if (title.trim().equals("\u86cb\u767d\u8cea"))
        {
            content = title + "(Kg)";
        }
        if (title.trim().equals("\u7926\u7269"))
        {
            content = title + "(Kg)";
        }
        if (title.trim().equals("\u9ad4\u8102\u80aa\u91cd"))
        {
            content = title + "(Kg)";
        }
        if (title.trim().equals("\u6c34\u816b\u6307\u6578"))
        {
            content = title;
        }
        if (title.trim().equals("\u57fa\u790e\u4ee3\u8b1d\u7387"))
        {
            content = title + "(kcal)";
        }
        if (title.trim().equals("\u5167\u81df\u8102\u80aa"))
        {
            content = title + "(cm2)";
        }
        return content;
    }


}
