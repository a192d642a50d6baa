package com.renrevik.mapfirst

import android.content.Context
import android.util.Log
import com.renrevik.mapfirst.data.local.MarkerInfo

private val TAG = ""
private var isSnapShot = false
private val mynumberarray: Array<String> = emptyArray()
private val myblocktextlist: MutableList<String> = mutableListOf()
private val myStringArray: Array<String> = emptyArray();

// Extracts a receiver address from raw shipping text: it cleans the text, strips phone,
// contact and unit parts, finds the street and the suburb, and rebuilds the address.
fun getreceiveraddress(
    context: Context,
    previousAddress: String,
    address: String,
    addressViewModel: AddressViewModel,
    addAddress: (MarkerInfo) -> Unit,
): String {
    // trim { it <= ' ' } strips every control character and space at both ends, and lowercasing
    // lets every later literal search be lower-case.
    val mytrimaddress = address.lowercase().trim { it <= ' ' };
    // The previous address is saved before the new text is parsed, and only when not in snapshot
    // mode.
    if (!isSnapShot) {
        saveAddress(
            context,
            previousAddress,
            addressViewModel
        ) { addAddress }
    }
    Log.d(TAG, "getreceiveraddress: $mytrimaddress")
    var matchphoneaddress: String
    var tempindex = mytrimaddress.indexOf("country road pty ltd");
    // A test of > 0 treats a match at position 0 the same as no match. The same rule holds for
    // every indexOf test below.
    if (tempindex > 0) {
        // This skips 30 characters from the start of the match, which is more than the matched
        // words. It throws if fewer than 30 characters follow the match start.
        matchphoneaddress = mytrimaddress.substring(30 + tempindex, mytrimaddress.length);
        matchphoneaddress = matchphoneaddress.replace("country road", "").lowercase();
        matchphoneaddress = matchphoneaddress.replace("shipment weight", "").lowercase();
        matchphoneaddress = matchphoneaddress.replace("ground floor", "").lowercase();
    } else {
        matchphoneaddress = mytrimaddress.replace("country road", "").lowercase();
        matchphoneaddress = matchphoneaddress.replace("shipment weight", "").lowercase();
        matchphoneaddress = matchphoneaddress.replace("ground floor", "").lowercase();
    }

    // The markers are tried in order and the first one found wins. For example, "x deliver to 5
    // high st" keeps " 5 high st", the text after the 10 characters of "deliver to".
    tempindex = matchphoneaddress.indexOf("deliver to");
    if (tempindex > 0) {
        matchphoneaddress = matchphoneaddress.substring(10 + tempindex, matchphoneaddress.length);
    } else if (matchphoneaddress.indexOf("ship") > 0) {
        tempindex = matchphoneaddress.indexOf("ship");
        // Nothing is cut when the first "ship" is the start of "ship date".
        if (tempindex != matchphoneaddress.indexOf("ship date")) {
            val tempindex1 = matchphoneaddress.indexOf("from:");
            if (tempindex1 > tempindex) {
                // This keeps the text between the end of "ship" and "from:", so the sender part is
                // dropped.
                matchphoneaddress = matchphoneaddress.substring(4 + tempindex, tempindex1);
            } else {
                matchphoneaddress = matchphoneaddress.substring(4 + tempindex, matchphoneaddress.length);
            }
        }
    } else if (matchphoneaddress.indexOf("to:") > 0) {
        tempindex = matchphoneaddress.indexOf("to:");
        val tempindex1 = matchphoneaddress.indexOf("from");
        if (tempindex1 > tempindex) {
            matchphoneaddress = matchphoneaddress.substring(3 + tempindex, tempindex1);
        } else {
            matchphoneaddress = matchphoneaddress.substring(3 + tempindex, matchphoneaddress.length);
        }
    } else if (matchphoneaddress.indexOf("to ") > 0) {
        tempindex = matchphoneaddress.indexOf("to ");
        val tempindex1 = matchphoneaddress.indexOf("from");
        if (tempindex1 > tempindex) {
            matchphoneaddress = matchphoneaddress.substring(3 + tempindex, tempindex1);
        } else {
            matchphoneaddress = matchphoneaddress.substring(3 + tempindex, matchphoneaddress.length);
        }
    } else if (matchphoneaddress.indexOf("receiver:") > 0) {
        matchphoneaddress = matchphoneaddress.substring(matchphoneaddress.indexOf("receiver:") + 9, matchphoneaddress.length);
    } else if (matchphoneaddress.indexOf("from") > 0) {
        tempindex = matchphoneaddress.indexOf("from");
        // The text after "from" is cut only when no "nsw" appears past position 0. Then 10
        // characters after "from" are skipped, and only if text remains after them.
        if (matchphoneaddress.indexOf("nsw") <= 0) {
            if (tempindex > 0) {
                if (matchphoneaddress.length > 10 + tempindex) {
                    matchphoneaddress = matchphoneaddress.substring(10 + tempindex, matchphoneaddress.length);
                }
            }
        }
    }
    // indexnsw1 is the length of the state marker found: 3 for "nsw", 15 for "new south wales", 0
    // for neither. Later code uses it both as a length and as a switch.
    val indexnsw1: Int
    var indexnsw = matchphoneaddress.indexOf("nsw")
    if (indexnsw > 0) {
        indexnsw1 = 3
    } else {
        indexnsw = matchphoneaddress.indexOf("new south wales")
        if (indexnsw > 0) {
            indexnsw1 = 15
        } else {
            indexnsw1 = 0
        }

    }
    Log.d(TAG, "aaaaaa trimaddress = " + matchphoneaddress);

    var phoneregex: String?
    phoneregex = getMatch(" ph([one]*)([:]*)([ ]*)([+]*)([\\d]*)([ ]*)([\\d]*)([ ]*)([\\d]*)", matchphoneaddress);
    Log.d(TAG, "getreceiveraddress: phonepattern phoneregex = " + phoneregex);
    if (phoneregex != null) {
        tempindex = matchphoneaddress.indexOf(phoneregex);
        val mytempstr = phoneregex.trim { it <= ' ' };
        // The exact token "phen" is never removed.
        if (mytempstr != "phen") {
            if (mytempstr != null) {
                tempindex = matchphoneaddress.indexOf(phoneregex);
                Log.d(TAG, "getreceiveraddress: matchphoneaddress.substring(tempindex+3,tempindex+4) = " + matchphoneaddress.substring(tempindex + 3, tempindex + 4));
                // The match starts with a space, so index +3 is the character after "ph". Removal
                // happens only when that is a space or ':'. So " phone 02..." is kept, while " ph
                // 02..." and " ph:02..." are removed. This throws if the match ends the text.
                if (matchphoneaddress.substring(tempindex + 3, tempindex + 4) != " ") {
                    if (matchphoneaddress.substring(tempindex + 3, tempindex + 4) == ":") {
                        // replace removes every occurrence of the trimmed match, not only the
                        // first.
                        matchphoneaddress = matchphoneaddress.replace(mytempstr, " ").lowercase();
                    }
                } else {
                    matchphoneaddress = matchphoneaddress.replace(mytempstr, " ").lowercase();
                }
            }
        }
    } else {
        // This is the fallback for a phone marker at the start of a line instead of after a space.
        phoneregex = getMatch("\nph([one]*)([:]*)([ ]*)([+]*)([\\d]*)([ ]*)([\\d]*)([ ]*)([\\d]*)", matchphoneaddress);
        if (phoneregex != null) {
            Log.d(TAG, "phoneregex: phonepattern2 phoneregex is $phoneregex");
            val mytempstr = phoneregex.trim { it <= ' ' };
            if (mytempstr != "phen") {
                if (mytempstr != null) {
                    matchphoneaddress = matchphoneaddress.replace(mytempstr, " ").lowercase();
                }
            }
        }
    }

    Log.d(TAG, "matchphoneaddress = $matchphoneaddress");
    // check duplicate start
    var list = matchphoneaddress.split("\n")
    var s = "";
    var filter = "";
    for (i in list.indices) {
        if (s != list[i]) {
            if (s.indexOf(list[i]) >= 0) {
                Log.d(TAG, "getreceiveraddress: s = $s, list[i] = ${list[i]}")
                if (list[i].length >= 3) {
                    // s contains list[i], which is at least 3 long, so s is long enough for this
                    // substring.
                    if (s.substring(s.length - 3, s.length - 1) == list[i].substring(list[i].length - 3, list[i].length - 1)) {
                        continue;
                    }
                    // Every kept line gets a trailing newline, so filter ends with "\n" when
                    // non-empty.
                    filter += list[i] + "\n";
                }
            } else {
                filter += list[i] + "\n";
            }
            Log.d(TAG, "list[$i] = ${list[i]}");
            s = list[i];
        }
    }

    Log.d(TAG, "filter = $filter")
    matchphoneaddress = filter;

    Log.d(TAG, "matchphoneaddress = $matchphoneaddress");
    // This matches a landline written as "(02) 1234 5678" with optional extra digits.
    phoneregex = getMatch("[(](\\d{2})[)]([ ]*)([+]*)(\\d{4})([ ]*)(\\d{4})([ ]*)([\\d]*)", matchphoneaddress);
    if (phoneregex != null) {
        Log.d(TAG, "phonepattern3 : phoneregex is $phoneregex");
        val mytempstr = phoneregex.trim { it <= ' ' };
        matchphoneaddress = matchphoneaddress.replace(mytempstr, " ").lowercase();
        Log.d(TAG, "matchphoneaddress = $matchphoneaddress");
    } else {
        Log.d(TAG, "phoneregex is null");
    }

    var findstr = "";
    var contactregex: String?
    contactregex = getMatch("receiver|attn|contact([:]*)", matchphoneaddress)
    if (contactregex != null) {
        Log.d(TAG, "aaa getreceiveraddress: contactregex = $contactregex");
        findstr = contactregex.trim { it <= ' ' };
        matchphoneaddress = matchphoneaddress.replace(findstr, " ").lowercase();
    }

    Log.d("bbbbbb", "bbbbbb");
    // This removes a unit prefix such as "unit 5b" or "apt 12".
    contactregex = getMatch("(unit|apartment|suite|shop|apt) ([\\d]*[a-z]*)", matchphoneaddress)
    if (contactregex != null) {
        val mytempstr = contactregex.trim { it <= ' ' };
        if (mytempstr != null) {
            matchphoneaddress = matchphoneaddress.replace(mytempstr, " ").lowercase();
        }
    }

    matchphoneaddress = matchphoneaddress.replace("n/a", "");

    Log.d("cccccc", "cccccc ")
    Log.d("qrcode", "qrcode =  $matchphoneaddress")
    var streetposition = 0;
    // The first entry of myStringArray found past position 0 wins. streetposition then points just
    // past it, e.g. found at 10 with length 6 gives 16.
    for (i in myStringArray.indices) {
        findstr = myStringArray[i];
        if (matchphoneaddress.indexOf(findstr) > 0) {
            streetposition = matchphoneaddress.indexOf(findstr);
            Log.d(TAG, "findstr =  $findstr")
            Log.d(TAG, "street position =  $streetposition")
            streetposition += findstr.length
            break;
        }
    }

    Log.d(TAG, "dddddd");
    var firsthalfaddress: String
    var secondhalfaddress = "";
    var myaddress: String
    var checknsw = true
    // A streetposition of 0 means no street word was found, and the result is then an empty
    // string.
    if (streetposition > 0) {
        var trimaddress = matchphoneaddress.substring(0, streetposition);

        tempindex = numberpositionforward(trimaddress);
        Log.d(TAG, "getreceiveraddress: startindex = $tempindex")
        // The first half runs from the start index returned by numberpositionforward to the end of
        // the street word, with commas removed.
        firsthalfaddress = trimaddress.substring(tempindex, trimaddress.length).replace(",", "").lowercase();
        Log.d(TAG, "firsthalfaddress = $firsthalfaddress")
        // #1 check nsw
        var qrcode2 = matchphoneaddress
        // The state marker counts only when it lies after the street word.
        if (indexnsw > 0 && indexnsw > streetposition && indexnsw < matchphoneaddress.length) {
            Log.d(TAG, "nswindex = $indexnsw");

            Log.d(TAG, "getreceiveraddress: qrcode2 = $qrcode2");
            // qrcode1 is a prefix of qrcode2 that ends with the marker, so nswindex1 equals
            // indexnsw.
            var qrcode1 = qrcode2.substring(0, indexnsw + indexnsw1)
            Log.d(TAG, "qrcode = $qrcode1")
            val nswindex1: Int = when (indexnsw1) {
                3 -> qrcode1.indexOf("nsw")
                15 -> qrcode1.indexOf("new south wales");
                else -> {
                    0
                }
            }

            Log.d(TAG, "getreceiveraddress: streetposition = $streetposition")
            Log.d(TAG, "getreceiveraddress: nswindex1 = $nswindex1")
            // This is the text between the street word and the character before the state marker.
            qrcode1 = qrcode1.substring(streetposition, nswindex1 - 1);
            qrcode1 = qrcode1.trim()
            Log.d(TAG, "qrcode1 = $qrcode1")

            // An empty slice means the state directly follows the street. The suburb is then taken
            // from the text after the state, and checknsw=false skips the window search below.
            if (qrcode1 == "" || qrcode1 == ",") {
                Log.d(TAG, "qrcode1 is empty")
                checknsw = false
                Log.d(TAG, "checknsw is false")
                var qrcode4 = ""
                when (indexnsw1) {
                    3 -> {
                        // length - 1 drops the last character, the trailing newline added by the
                        // duplicate filter.
                        qrcode4 = matchphoneaddress.substring(matchphoneaddress.indexOf("nsw") + 3, matchphoneaddress.length - 1);
                        Log.d(TAG, "getreceiveraddress: 3 qrcode4 = $qrcode4");
                    }
                    15 -> {
                        qrcode4 =
                            matchphoneaddress.substring(matchphoneaddress.indexOf("new south wales") + 15, matchphoneaddress.length - 1);
                        Log.d(TAG, "getreceiveraddress: 15 qrcode4 = $qrcode4");
                    }
                }

                secondhalfaddress = qrcode4;
            } else {
                // When suburb text sits between street and state, qrcode2 is cut just before the
                // state marker.
                qrcode2 = qrcode2.substring(0, indexnsw - 1)
            }
        } else {
            checknsw = true
        }

        val blocktextlist = ArrayList<String>();
        s = "";
        for (i in myblocktextlist.indices) {
            if (s != myblocktextlist[i]) {
                blocktextlist.add(s.lowercase());
                s = myblocktextlist[i];
            }
        }

        if (checknsw) {
            for (i in blocktextlist.indices) {
                Log.d(TAG, "getreceiveraddress: firsthalfaddress = $firsthalfaddress");
                Log.d(TAG, "getreceiveraddress: blocktextlist[i] = ${blocktextlist[i]}");
                val k = blocktextlist[i].indexOf(firsthalfaddress);
                Log.d(TAG, "getreceiveraddress: k = $k");
                if (k < 0) {
                    continue;
                }
                Log.d(TAG, "getreceiveraddress: i = ${blocktextlist[i]}");
                // This bound keeps i + 3 inside the list.
                if (i < blocktextlist.size - 3) {
                    Log.d(TAG, "getreceiveraddress: i+3 = ${blocktextlist[i + 3]}");
                    val l = blocktextlist[i + 3].indexOf("nsw")
                    if (l >= 0) {
                        Log.d(TAG, "getreceiveraddress: l = $l");
                        // The line after the match is removed from qrcode2 when the line three
                        // below it mentions "nsw".
                        qrcode2 = qrcode2.replace(blocktextlist[i + 1], "");
                    }
                }
                break;
            }
        }

        if (checknsw) {
            // The window search runs only when more than 20 characters follow the street word;
            // otherwise the rest of the text is taken.
            if (streetposition < qrcode2.length - 20) {
                Log.d(TAG, "getreceiveraddress: streetposition < qrcode.length - 20")
                Log.d(TAG, "getreceiveraddress: streetposition = $streetposition")
                var mystring = qrcode2.substring(streetposition + 19, streetposition + 19);
                Log.d(TAG, "getreceiveraddress: mystring = $mystring")

                for (i in myStringArray.indices) {
                    if (myStringArray[i] != mystring) {
                        Log.d(TAG, "<> secondhalfaddress = $secondhalfaddress");
                        Log.d(TAG, "getreceiveraddress: qrcode.length = ${qrcode2.length}");
                        mystring = qrcode2.substring(streetposition + 20, streetposition + 20 + 1);
                        var qrindex = streetposition + 20;
                        while ((mystring != "") || (mystring != "\n")) {
                            qrindex++;
                            if (qrindex != qrcode2.length) {
                                mystring = qrcode2.substring(qrindex, qrindex + 1);
                            } else {
                                break;
                            }
                        }
                        secondhalfaddress = qrcode2.substring(streetposition, qrindex);
                    } else {
                        if (streetposition > qrcode2.length - 32) {
                            secondhalfaddress = qrcode2.substring(streetposition, qrcode2.length - 1);
                        } else {
                            secondhalfaddress = qrcode2.substring(streetposition, streetposition + 32);
                        }
                        break;
                    }
                }

                // This matches four digits between two letters with an optional comma and spaces,
                // e.g. "e, 2000 a".
                var postcoderegex = getMatch("[a-z]([,]*)([ ]*)[0-9][0-9][0-9][0-9]([,]*)([ ]*)[a-z]", qrcode2)
                Log.d(TAG, "getreceiveraddress: find findstr");
                if (postcoderegex != null) {
                    Log.d(TAG, "getreceiveraddress: find postcoderegex");
                    val mypostcode = postcoderegex.trim { it <= ' ' };
                    Log.d(TAG, "mypostcode = $mypostcode");
                    val postcodeindex = qrcode2.indexOf(mypostcode)
                    Log.d(TAG, "getaddress: postcodeindex = $postcodeindex");
                    if (postcodeindex > streetposition) {
                        Log.d(TAG, "getaddress: 3");
                        // The kept text ends with the letter just before the postcode.
                        secondhalfaddress = qrcode2.substring(streetposition, postcodeindex + 1);
                        Log.d(TAG, "getaddress: secondhalfaddress $secondhalfaddress");
                    } else {
                        secondhalfaddress = qrcode2.substring(streetposition, streetposition + 21)
                        Log.d(TAG, "aaabbb getreceiveraddress: secondhalfaddress = $secondhalfaddress");
                        mystring = qrcode2.substring(streetposition + 20, streetposition + 20 + 1);
                        var qrindex = streetposition + 20;
                        while ((mystring != "") || (mystring != "\n")) {
                            qrindex++;
                            if (qrindex != qrcode2.length) {
                                mystring = qrcode2.substring(qrindex, qrindex + 1);
                            } else {
                                break;
                            }
                        }
                        secondhalfaddress = qrcode2.substring(streetposition, qrindex);
                        Log.d(TAG, "aaabbbbbb getreceiveraddress: secondhalfaddress = $secondhalfaddress");
                    }
                } else {
                    Log.d(TAG, "getreceiveraddress: not find postcoderegex");
                    secondhalfaddress = qrcode2.substring(streetposition, streetposition + 20)
                    Log.d(TAG, "aaabbbccc getreceiveraddress: secondhalfaddress = $secondhalfaddress");
                    mystring = qrcode2.substring(streetposition + 20, streetposition + 20 + 1);
                    var qrindex = streetposition + 20;
                    while ((mystring != "") || (mystring != "\n")) {
                        qrindex++;
                        if (qrindex != qrcode2.length) {
                            mystring = qrcode2.substring(qrindex, qrindex + 1);
                        } else {
                            break;
                        }
                    }
                    secondhalfaddress = qrcode2.substring(streetposition, qrindex);
                    Log.d(TAG, "aaabbbcccddd getreceiveraddress: secondhalfaddress = $secondhalfaddress");
                }
                Log.d("secondhalfaddress", "<20 secondhalfaddress = $secondhalfaddress");
            } else {
                secondhalfaddress = qrcode2.substring(streetposition, qrcode2.length)
                Log.d(TAG, ">=20 secondhalfaddress = $secondhalfaddress aaa");
            }

            Log.d("secondhalfaddress", "secondhalfaddress = $secondhalfaddress");
            // This removes a unit token such as "u 12" or "u12a". If there is none, the first
            // digits-and-letters token such as "5b" is removed.
            var unitregex = getMatch("u([ ]*)([\\d]+[a-z]*)", secondhalfaddress)
            Log.d(TAG, "getreceiveraddress: unitpattern2 aaa");
            if (unitregex != null) {
                Log.d(TAG, "getreceiveraddress: unitpattern2 bbb");
                var mytempstr = unitregex.trim { it <= ' ' };
                if (mytempstr != null) {
                    secondhalfaddress = secondhalfaddress.replace(mytempstr, " ").lowercase();
                    Log.d(TAG, "getreceiveraddress: unitregex = $unitregex");
                    Log.d(TAG, "getreceiveraddress: mytempstr = $mytempstr");
                    Log.d(TAG, "getreceiveraddress: secondhalfaddress = $secondhalfaddress");
                }
            } else {
                unitregex = getMatch("([\\d]+[a-z]+)", secondhalfaddress)
                if (unitregex != null) {
                    var mytempstr = unitregex.trim { it <= ' ' };
                    if (mytempstr != null) {
                        secondhalfaddress = secondhalfaddress.replace(mytempstr, " ").lowercase();
                    }
                }
            }

        } else {
            Log.d(TAG, "aaa bbb qrcode4 = $secondhalfaddress");
            Log.d(TAG, "aaa bbb secondhalfaddress = $secondhalfaddress");
        }

        // This punctuation is stripped so that the suburb compares as plain words.
        secondhalfaddress = secondhalfaddress.replace(",", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("to:", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace(":", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace(".", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("to:", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("+", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("o/n", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("attn:", "").lowercase();
        Log.d(TAG, "getreceiveraddress: aaa secondhalfaddress = $secondhalfaddress");
        // "sydney" is kept when it is part of north sydney, sydney olympic park, or sydney with
        // 2000. Otherwise the word is removed.
        when {
            secondhalfaddress.indexOf("north sydney") >= 0 -> {
                Log.d(TAG, "getreceiveraddress: aaa bbb ccc");
            }
            secondhalfaddress.indexOf("sydney olympic park") >= 0 -> {
                Log.d(TAG, "getreceiveraddress: aaa bbb ccc");
            }
            secondhalfaddress.indexOf("sydney") >= 0 && secondhalfaddress.indexOf("2000") >= 0  -> {
                Log.d(TAG, "getreceiveraddress: aaa bbb ccc");
            }
            else -> {
                Log.d(TAG, "getreceiveraddress: aaa bbb ccc ddd");
                secondhalfaddress = secondhalfaddress.replace("sydney", "").lowercase();
            }
        }
        secondhalfaddress = secondhalfaddress.replace("au syd mas", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("au syd syd", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("australia aus", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("australia", "").lowercase();
        Log.d(TAG, "aaa secondhalfaddress = $secondhalfaddress");
        // The suburb ends at the state marker or, failing that, at " au".
        if (secondhalfaddress.indexOf("nsw") > 0) {
            secondhalfaddress = secondhalfaddress.substring(0, secondhalfaddress.indexOf("nsw"));
        } else if (secondhalfaddress.indexOf(" au") > 0) {
            secondhalfaddress = secondhalfaddress.substring(0, secondhalfaddress.indexOf(" au"));
        }

        Log.d("secondhalfaddress", "aaabbb secondhalfaddress = $secondhalfaddress");
        var unitpattern: String?
        unitpattern = getMatch("[\\d]+", secondhalfaddress)
        if (unitpattern != null) {
            Log.d("find number", "find number : $unitpattern");
            var mytempstr = unitpattern.trim { it <= ' ' };
            Log.d(TAG, "mytempstr: $mytempstr ");
            secondhalfaddress = secondhalfaddress.replace(mytempstr, " ").lowercase();
            Log.d(TAG, "secondhalfaddress: $secondhalfaddress ");
        }

        Log.d("secondhalfaddress", "bbb secondhalfaddress = $secondhalfaddress");
        var returnstr = secondhalfaddress.trim { it <= ' ' };
        returnstr = returnstr.replace("house","").lowercase();
        Log.d(TAG, "original returnstr: $returnstr");
        // mark line breaks so that only the first line is kept
        val matched = returnstr.replace("\n", " kang ").lowercase();
        Log.d(TAG, "new returnstr: $matched");
        tempindex = matched.indexOf("kang");
        // Cutting happens only when the marker lies past index 3, so a break at the very start
        // keeps the whole string.
        if (tempindex > 3) {
            returnstr = matched.substring(0, tempindex)
            Log.d(TAG, "new returnstr: $returnstr");
        }

        Log.d("secondhalfaddress", "ccc secondhalfaddress = $returnstr");

        // The result has the form "<number and street>,<suburb>".
        myaddress = "$firsthalfaddress,$returnstr"
        Log.d("myaddress", "myaddress = $myaddress");
    } else {
        myaddress = "";
    }

    var maddress = myaddress;
    var j = maddress.length - 1;
    Log.d(TAG, "getreceiveraddress: k = $j")
    // This scans from the end. At the first character not in mynumberarray it drops everything
    // after that character. If every character is in the array, nothing is cut, and an empty
    // address skips the loop.
    for (i in j downTo 0) {
        Log.d(TAG, "getreceiveraddress: myaddress[jj] = ${maddress[i]}")
        val g = mynumberarray.indexOf("${maddress[i]}");
        Log.d(TAG, "getreceiveraddress: g = $g")
        if (g >= 0) {
            Log.d(TAG, "getreceiveraddress: myaddress[jj] = ${maddress[i]}")
        } else {
            Log.d(TAG, "getreceiveraddress: not include")
            if (i <= maddress.length - 2) {
                maddress = maddress.substring(0, i + 1);
            }
            Log.d(TAG, "getreceiveraddress: myaddress = $maddress")
            break;
        }
    }

    myaddress = maddress;
    return myaddress;
}
