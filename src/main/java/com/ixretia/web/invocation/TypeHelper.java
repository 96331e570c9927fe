/*
 * Holds a fixed table of XML Schema built-in type names, each with a short hint, a longer
 * description and, for some, a JavaScript validation snippet, and turns the types a page uses into
 * one client-side script. The static initializer indexes the table by type name when the class
 * loads, so lookups need no setup call. getShortHint, getLongHint and getValidator each read one
 * column through a shared lookup. getUsedTypesScript combines the long hints and validators into
 * an openTypeInfo function, a validate_<type> function for each type that has a snippet, and a
 * shared _validateEnd that colors a form cell by the result.
 */
package com.ixretia.web.invocation;

import com.ixretia.web.invocation.dom.Text;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Package-private static helper: all state is the class-level table and its name index, and every
 * method is static.
 */
class TypeHelper {
    
    /**
     * Column positions inside each typeData row; rows have three or four entries, and the
     * VALIDATOR column exists only when the type has a client-side check.
     */
    private final static int TYPE_NAME = 0;
    private final static int SHORT_HINT = 1;
    private final static int LONG_HINT = 2;
    private final static int VALIDATOR = 3;
    
    /**
     * Each row is { name, short hint, long hint, optional validator }. Long hints are pasted
     * verbatim between single quotes in generated JavaScript, so they must not contain an
     * unescaped single quote or a line break. Validator snippets run inside a function where the
     * variables input and reason are already in scope; they must set reason to a non-empty message
     * on failure and leave it empty otherwise. For byte, "-5" matches the pattern and lies within
     * -128..127, so reason stays empty, while "200" matches the pattern but exceeds 127 and gets
     * the message.
     */
    private final static String[][] typeData = {
        { "anyURI",
          "any absolute or relative URI reference",
          "a URI reference according to RFC 2396 and RFC 2732."},
        
        { "base64Binary",
          "any finite sequence of binary octets",
          "base64-encoded binary data octets encoded according to the Base64 Content-Transfer-Encoding per RFC 2045."},
        
        { "boolean",
          "true, false, 0, 1",
          "two-value logic.",
          "\n  var reg = /^(true|false|0|1)$/"
          +"\n  if (!reg.test(input.value))"
          +"\n    reason='Input value is not true nor false value!';"},
            
        { "byte",
          "-128 - +127",
          "the range of integer values that can be stored in an 8-bit signed field.",
          "\n  var reg = /^\\-?\\d{1,3}$/"
          +"\n  if (!reg.test(input.value) || -128 > Number(input.value) || Number(input.value) > 127)"
          +"\n    reason='Input value is not an integer number between -128 and +127!';"},

        { "date",
          "[-]C...CCYY-MM-DD[Z|+/-hh:mm]",
          "a Gregorian calendar date. CCYY-MM-DD where CC, YY, MM, and DD correspond to the century, year, month, and day respectively. Additional digits may appear to the left of CC to indicate years greater than 9999. An optional following Z indicates that the date is specified in Coordinated Universal Time. Alternatively, a time zone may be indicated by providing a following + or - sign followed by the offset from UTC as hh:mm where hh and mm correspond to hours and minutes respectively. The mm and the preceding colon may be omitted if the minutes are zero.",
          "\n  var reg = /^\\-?\\d{4,}\\-\\d{2}\\-\\d{2}(Z|(\\+|\\-)\\d{2}(:\\d{2})?)?$/"
          +"\n  if (!reg.test(input.value))"
          +"\n    reason='Input value is not a valid date!';"},

        { "dateTime",
          "[-]C...CCYY-MM-DDThh:mm:ss.sss[Z|+/-hh:mm]",
          "an instant in time as a combination of Gregorian date and time-of-day values. CCYY-MM-DDThh:mm:ss.sss where T is the date/time separator and CC, YY, MM, DD, hh, mm, and ss.sss correspond to the century, year, month, day, hour, minute, and second (with fractions) respectively. Additional digits may appear to the left of CC to indicate years greater than 9999. A preceding - sign is allowed. An optional following Z indicates the dateTime is specified in Coordinated Universal Time. Alternatively, a time zone may be indicated by providing a following + or - sign followed by the offset from UTC as hh:mm where hh and mm correspond to hours and minutes respectively. The mm and the preceding colon may be omitted if the minutes are zero.",
          "\n  var reg = /^\\-?\\d{4,}\\-\\d{2}\\-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|(\\+|\\-)\\d{2}(:\\d{2})?)?$/"
          +"\n  if (!reg.test(input.value))"
          +"\n    reason='Input value is not a valid date and time!';"},

        { "decimal",
          "+/- nn...nn.dd...dd",
          "arbitrary precision decimal numbers. A finite sequence of decimal digits with a period as the decimal point indicator and an optional leading sign character (+ or -). The default sign is positive. Leading and trailing zeros may appear. If the digits following the decimal point are all zero, those digits and the decimal point may be omitted.",
          "\n  var reg = /^(\\+|\\-)?\\d+(\\.\\d+)?$/"
          +"\n  if (!reg.test(input.value))"
          +"\n    reason='Input value doesn\\'t match the rules for decimal numbers!';"},
        
        { "double",
          "+/- nn...nn.dd...ddEnn..nn, NaN, +0, -0, INF, -INF",
          "IEEE double-precision 64-bit floating point numbers (IEEE 754-1985). A decimal mantissa optionally followed by \ufffdE\ufffd or \ufffde\ufffd followed by an integer exponent. The lexical representation of the mantissa follows the rules for the decimal datatype. The lexical representation of the exponent follows the rules for the integer datatype. The other values in the value space are represented as NaN, INF, 0, -0, -INF."},

        { "duration",
          "PnYnMnDTnHnMnS",
          "a duration of time in Gregorian years, months, days, hours, minutes, and seconds according to ISO 8601. T is the date/time separator and nY, nM, nD, nH, nM, and nS correspond to the number of years, months, days, hours, minutes, and seconds respectively. The lowest order unit may use an arbitrary decimal for n whereas all higher order units must use an arbitrary integer for n. Any unit that has zero as its value may be omitted. If hour, minute, and seconds are omitted, the time separator, T, must be omitted. The P and at least one unit must always be present.",
          "\n  var reg = /^\\-?P(\\d+Y)?(\\d+M)?(\\d+D)?(T(\\d+H)?(\\d+M)?(\\d+(\\.\\d+)?S)?)?$/"
          +"\n  if (!reg.test(input.value))"
          +"\n    reason='Input value is not a valid duration!';"},

        { "ENTITIES",
          "a list of words separated by a single space",
          "the XML 1.0 ENTITIES type, a list of ENTITY names separated by whitespace. This type should only be used for attribute values. A given ENTITY value in the list must match the name of an unparsed entity declared elsewhere in the XML document."},

        { "ENTITY",
          "a single word",
          "an XML 1.0 ENTITY type. This type should only be used for attribute values. A given ENTITY value must match the name of an unparsed entity declared elsewhere in the XML document."},

        { "float",
          "+/- nn...nn.dd...ddEnn..nn, NaN, +0, -0, INF, -INF",
          "IEEE single-precision 32-bit floating point numbers (IEEE 754-1985). A decimal mantissa optionally followed by \\'E\\' or \\'e\\' followed by an integer exponent. The lexical representation of the mantissa follows the rules for the decimal datatype. The lexical representation of the exponent follows the rules for the integer datatype. The other values in the value space are represented as NaN, INF, 0, -0, -INF."},

        { "gDay",
          "---DD[Z|+/-hh:mm]",
          "a Gregorian day that recurs, specifically a oneday-long, monthly recurring period. ---DD where DD corresponds to the day. An optional following Z indicates the gDay is specified in Coordinated Universal Time. Alternatively a time zone may be indicated by providing a following + or - sign followed by the offset from UTC as hh:mm where hh and mm correspond to hours and minutes respectively. The mm and the preceding colon may be omitted if the minutes are zero."},

        { "gMonth",
          "--MM--[Z|+/-hh:mm]",
          "a Gregorian month that recurs every year. --MM-- where MM corresponds to the month. An optional following Z indicates the gMonth is specified in Coordinated Universal Time. Alternatively a time zone may be indicated by providing a following + or - sign followed by the offset from UTC as hh:mm where hh and mm correspond to hours and minutes respectively. The mm and the preceding colon may be omitted if the minutes are zero."},

        { "gMonthDay",
          "--MM-DD[Z|+/-hh:mm]",
          "a Gregorian date that recurs, specifically, a day of the year."},

        { "gYear",
          "+/- C...CCYY",
          "a Gregorian calendar year."},

        { "gYearMonth",
          "CCYY-MM",
          "a particular Gregorian month in a particular Gregorian year."},

        { "hexBinary",
          "any finite sequence of binary octets",
          "hex-encoded binary data. Any finite sequence of binary octets where each octet is encoded using two hexadecimal digits."},

        { "ID",
          "a single word",
          "the XML 1.0 ID type. This type should only be used for attribute values. A given ID value can only appear once in a given XML document."},

        { "IDREF",
          "a single word",
          "an XML 1.0 IDREF type. This type should only be used for attribute values. A given IDREF value must match an ID value elsewhere in the XML document."},

        { "IDREFS",
          "a list of words separated by a single space",
          "the XML 1.0 IDREFS type\ufffda list of ID values separated by whitespace"},

        { "int",
          "-2,147,483,648 - +2,147,483,647",
          "the range of integer values that can be stored in a 32-bit signed field.",
          "\n  var reg = /^\\-?\\d{1,10}$/"
          +"\n  if (!reg.test(input.value) || -2147483648 > Number(input.value) || Number(input.value) > 2147483647)"
          +"\n    reason='Input value is not an integer number between -2,147,483,648 and +-2,147,483,647!';"},

        { "integer",
          "the infinite set of all integers",
          "arbitrary integer values.",
          "\n  var reg = /^(\\+|\\-)?\\d+$/"
          +"\n  if (!reg.test(input.value))"
          +"\n    reason='Input value is not an integer number!';"},

        { "language",
          "language identifier",
          "natural language identifiers according to RFC 1766."},

        { "long",
          "-9,223,372,036,854,775,808 - +9,223,372,036,854,775,807",
          "the range of integer values that can be stored in a 64-bit signed field.",
          "\n  var reg = /^(\\+|\\-)?\\d{1,19}$/"
          +"\n  if (!reg.test(input.value) || -9223372036854775808 > Number(input.value) || Number(input.value) > 9223372036854775807)"
          +"\n    reason='Input value is not an integer number between -9,223,372,036,854,775,808 and +9,223,372,036,854,775,807!';"},

        { "Name",
          "a single word",
          "XML Names, typically used for names of elements and attributes."},

        { "NCName",
          "a single word",
          "XML noncolonized names, typically used for the local names of namespace-qualified elements and attributes; that is, the part after the prefix and the colon."},

        { "negativeInteger",
          "-INF - -1",
          null,
          "\n  var reg = /^\\-\\d+$/"
          +"\n  if (!reg.test(input.value) || Number(input.value) > -1)"
          +"\n    reason='Input value is not a negative integer number!';"},

        { "NMTOKEN",
          "a single word",
          "the XML 1.0 NMTOKEN type. This type should only be used for attribute values."},

        { "NMTOKENS",
          "a list of words separated by a single space",
          "the XML 1.0 NMTOKENS type, a list of NMTOKEN values separated by whitespace. This type should only be used for attribute values."},

        { "nonNegativeInteger",
          "0 - +INF",
          null,
          "\n  var reg = /^(\\+|\\-)?\\d+$/"
          +"\n  if (!reg.test(input.value) || Number(input.value) < 0)"
          +"\n    reason='Input value is not a non-negative integer number!';"},

        { "nonPositiveInteger",
          "-INF - 0",
          null,
          "\n  var reg = /^(\\+|\\-)?\\d+$/"
          +"\n  if (!reg.test(input.value) || Number(input.value) > 0)"
          +"\n    reason='Input value is not a non-positive integer number!';"},

        { "normalizedString",
          "a list of words separated by a single space",
          "strings that have been normalized with respect to whitespace; that is, all carriage return (#xD), line feed (#xA), and tab ( #x9 ) characters have been converted to space (#x20) characters.",
          "\n  var reg = /\\n|\\r|\\t|\\v|\\f/"
          +"\n  if (reg.test(input.value))"
          +"\n    reason='Input value is not a normalized string!';"},

        { "NOTATION",
          "the set of QNames",
          "the XML 1.0 NOTATION type."},

        { "positiveInteger",
          "+1 - +INF",
          "integer values of 1 or more.",
          "\n  var reg = /^\\+?\\d+$/"
          +"\n  if (!reg.test(input.value) || Number(input.value) < 1)"
          +"\n    reason='Input value is not a positive integer number!';"},

        { "QName",
          "[prefix:]localName",
          "qualified names in XML according to Namespace in XML.",
          "\n  var reg = /^(\\w+:)?\\w+$/"
          +"\n  if (!reg.test(input.value))"
          +"\n    reason='Input value is not a valid QName value!';"},

        { "short",
          "-32,768 - +32,767",
          "the range of integer values that can be stored in a 16-bit signed field.",
          "\n  var reg = /^(\\+|\\-)?\\d{1,5}$/"
          +"\n  if (!reg.test(input.value) || -32768 > Number(input.value) || Number(input.value) > 32767)"
          +"\n    reason='Input value is not an integer number between -32,768 and +32,767!';"},

        { "string",
          "a finite-length sequence of ISO-10646 characters",
          "Unicode character strings (strictly finite sequences of ISO-10646 character values that match the Char production specified in XML 1.0 Recommendation [second edition])."},

        { "time",
          "hh:mm:ss.sss[Z|+/-hh:mm]",
          "an instant in time that recurs each day.",
          "\n  var reg = /^\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|(\\+|\\-)\\d{2}(:\\d{2})?)?$/"
          +"\n  if (!reg.test(input.value))"
          +"\n    reason='Input value is not a valid time!';"},

        { "token",
          "a single word",
          "\"tokenized\" strings. These are strings in which all preceding or trailing space (#x20) characters have been removed, all carriage return (#xD), line feed (#xA), and tab (#x9) characters have been converted to space characters, and all sequences of two or more space characters have been converted to a single space character.",
          "\n  var reg = /\\s/"
          +"\n  if (reg.test(input.value))"
          +"\n    reason='Input value is not a token!';"},

        { "unsignedByte",
          "0 - +255",
          "the range of integer values that can be stored in an 8-bit unsigned field.",
          "\n  var reg = /^\\+?\\d{1,3}$/"
          +"\n  if (!reg.test(input.value) || 0 > Number(input.value) || Number(input.value) > 255)"
          +"\n    reason='Input value is not an integer number between 0 and +255!';"},

        { "unsignedInt",
          "0 - +4,294,967,295",
          "the range of integer values that can be stored in a 32-bit unsigned field.",
          "\n  var reg = /^\\+?\\d{1,10}$/"
          +"\n  if (!reg.test(input.value) || 0 > Number(input.value) || Number(input.value) > 4294967295)"
          +"\n    reason='Input value is not an integer number between 0 and +4,294,967,295!';"},

        { "unsignedLong",
          "0 - +18,446,744,073,709,551,615",
          "the range of integer values that can be stored in a 64-bit unsigned field.",
          "\n  var reg = /^\\+?\\d{1,20}$/"
          +"\n  if (!reg.test(input.value) || 0 > Number(input.value) || Number(input.value) > 18446744073709551615)"
          +"\n    reason='Input value is not an integer number between 0 and +18,446,744,073,709,551,615!';"},

        { "unsignedShort",
          "0 - +65,535",
          "the range of integer values that can be stored in a 16-bit unsigned field.",
          "\n  var reg = /^\\+?\\d{1,5}$/"
          +"\n  if (!reg.test(input.value) || 0 > Number(input.value) || Number(input.value) > 65535)"
          +"\n    reason='Input value is not an integer number between 0 and +65,535!';"}
    };
    
    /**
     * Maps a type name (case-sensitive, so "String" does not find "string") to its full row;
     * filled once and only read afterwards.
     */
    private static Map schemaTypes = new HashMap();
    
    /**
     * Runs once at class load, before any static method can be called, so the lookups below always
     * see the full index.
     */
    static
    {        
        for (int i = 0; i < typeData.length; i++)
        {
            String[] typeRow = typeData[i];
            // put replaces any earlier entry, so if two rows shared a name, the later row would be
            // the only one reachable.
            schemaTypes.put(typeRow[TYPE_NAME], typeRow);
        }
    }
    
    /**
     * Builds the script for the given type names in three parts: a hint table inside openTypeInfo,
     * the validator functions, then _validateEnd. Each element of usedTypes must be a String, or
     * the cast throws ClassCastException. Names not in the table are skipped because every lookup
     * returns null for them. With an empty set the script still contains openTypeInfo with an
     * empty hint table and _validateEnd. The set is iterated twice, so the order of its elements
     * decides the order of the emitted entries.
     */
    static Text getUsedTypesScript(Set usedTypes)
    {
        // The opening of openTypeInfo is written first, so the loop below can add info[...]
        // assignments inside its body.
        StringBuffer out = new StringBuffer(
            "\n\nfunction openTypeInfo (type) {"
            + "\n  var info = new Array();"
        );
        // Only types with a long hint get an entry, for example negativeInteger stores null in
        // that column and is left out, so openTypeInfo reports 'Unknown type' for it.
        for (Iterator iterator = usedTypes.iterator(); iterator.hasNext(); )
        {
            String typeName = (String)iterator.next();
            String hint = getLongHint(typeName);
            if (hint != null)
            {
                // The type name becomes a JavaScript string key and the hint becomes a
                // single-quoted literal, with no escaping of either.
                out.append("\n  info['").append(typeName)
                    .append("']='").append(hint).append("';");
            }
        }
        
        // Closes openTypeInfo: a type without an entry yields 'Unknown type', otherwise
        // 'Represents ' is prefixed to the hint, and the text is shown with window.alert.
        out.append(
            "\n  var text = info[type];"
            + "\n  if (text == null)"
            + "\n    text = 'Unknown type';"
            + "\n  else"
            + "\n    text = 'Represents '+text;"
            + "\n  window.alert(text);"
            + "\n}\n"
        );
        

        // Second pass over the same set, emitting validators after openTypeInfo is complete.
        for (Iterator iterator = usedTypes.iterator(); iterator.hasNext(); )
        {
            String typeName = (String)iterator.next();
            String validator = getValidator(typeName);
            // Types whose row has only three entries get no function at all. For example "string"
            // yields null here, so no validate_string is emitted.
            if (validator != null) {
                // The type name is used directly as part of a JavaScript function name, so
                // validate_byte is generated for "byte". Each function starts with reason set to
                // '', runs the snippet, and always finishes by calling _validateEnd.
                out.append("\nfunction validate_").append(typeName).append(" (input) {")
                    .append("\n  var reason='';")
                    .append(validator)
                    .append("\n  _validateEnd (input, reason);")
                    .append("\n}")
                    .append("\n");
            }
        }
        
        // Derives the target element id from the input's name by replacing its first character
        // with 'o', so an input named "i3" looks up element "o3". The element found is passed to
        // getFirstChild, and the result is colored blue when reason is empty and red otherwise.
        // Its title is set to reason, which clears any earlier message after a valid entry.
        out.append("\nfunction _validateEnd (input, reason) {"
            +"\n  id='o'+input.getAttribute('name').substring(1);"
            +"\n  var td = getFirstChild(document.getElementById(id));"
            +"\n  if (reason == '') {"
            +"\n    td.style.color = 'blue';"
            +"\n  } else {"
            +"\n    td.style.color = 'red';"
            +"\n  }"
            +"\n  td.setAttribute('title', reason);"
            +"\n}\n\n");
        
        // The whole script is returned as a single Text, chained through setUnEscaped(true).
        return new Text(out.toString()).setUnEscaped(true);
    }
    
    /**
     * Shared lookup behind the three column getters: it returns the entry at column i of the named
     * row, or null when the name is null, unknown, or its row is shorter than i+1.
     */
    private static String _getTypeProperty(String typeName, int i)
    {
        // Checked first so a null name never reaches the map lookup.
        if (typeName == null) return null;
        
        String[] schemaType = (String[])schemaTypes.get(typeName);
        
        // The length check is what makes the optional VALIDATOR column safe to ask for: a
        // three-entry row has length 3, so asking for index 3 returns null instead of throwing
        // ArrayIndexOutOfBoundsException.
        if (schemaType == null || schemaType.length <= i) return null;
        
        // This can still be null when the row itself stores null, as the long hint of
        // nonNegativeInteger does.
        return schemaType[i];
    }
    
    /**
     * Returns the brief format or range text, such as "-128 - +127" for byte, or null for an
     * unknown name.
     */
    static String getShortHint(String typeName)
    {
        return _getTypeProperty(typeName, SHORT_HINT);
    }
    
    /**
     * Returns the descriptive text used by openTypeInfo; null both for unknown names and for rows
     * that store null here.
     */
    static String getLongHint(String typeName)
    {
        return _getTypeProperty(typeName, LONG_HINT);
    }
    
    /**
     * Returns the JavaScript snippet that getUsedTypesScript wraps in validate_<type>; null when
     * the type has no client-side check.
     */
    static String getValidator(String typeName)
    {
        return _getTypeProperty(typeName, VALIDATOR);
    }
 }
