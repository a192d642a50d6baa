package com.renrevik.mapfirst

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.renrevik.mapfirst.data.local.MarkerInfo
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Get matches
 */
fun getMatches(regex: String, input: CharSequence?): List<String>? {
    // Returns null only for null input; no match gives an empty list. Each find() resumes after
    // the previous match, so matches never overlap.
    var m: Matcher
    if (input == null) {
        return null
    }
    val matches = ArrayList<String>()
    m = Pattern.compile(regex).matcher(input)
    while (m.find()) {
        val t=m.group()
        matches.add(t)
    }
    return matches
}

/**
 * Returns only the first match, or null for null input or no match.
 */
fun getMatch(regex: String, input: CharSequence?): String? {
    var m: Matcher
    if (input == null) {
        return null
    }
    m = Pattern.compile(regex).matcher(input)
    return if (m.find()) {
        m.group()
    } else null
}

private val TAG = MainActivity::class.simpleName

private val tempaddresslist = mutableListOf<String>()

fun saveAddress(
    context: Context,
    previousAddress: String,
    addressViewModel: AddressViewModel,
    addAddress: (MarkerInfo) -> Unit
) {
    var addressinfo:MarkerInfo

    Log.d("aaa","saveAddress: start")
    // Runs before the empty check, so it also runs for an empty address and for a skipped call.
    updatedatabyapiservice()
    if(previousAddress!="") {
        // skip this call once right after a save
        if (justSaved == true) {
            justSaved = false
            return
        }
        try {
            // Example: " 12 Main St,\n Sydney " becomes "12 main st,sydney". Trimming drops spaces
            // and control characters at both ends.
            var tempaddress = previousAddress.trim { it <= ' ' }.lowercase().replace("\n", "").replace(", ", ",")

                tempaddresslist.add(tempaddress)

            Log.d(TAG,"saveAddress: tempaddress = "+ tempaddress)

            //Take the address and pass to addressinfo, which will contain the string and coordinates
            addressinfo = MarkerInfo(0.0, 0.0, tempaddress)

            // The marker keeps 0.0, 0.0 unless the lookup returns true. Only then are myLatitude
            // and myLongitude copied in.
            if (getLocationFromAddress(context, tempaddress)) {
                addressinfo.latitude = myLatitude
                addressinfo.longitude = myLongitude

            }
            // Any exception before this point means nothing is added, and the catch below hides
            // it.
            addressViewModel.addAddress(addressinfo)

            val df: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH)
            val utctime = df.format(Date().time)
            Log.d(TAG,"saveAddress: aaa tempaddress = "+ tempaddress)

        } catch (e: Exception) {

        }
    }
    else
    {
        Log.d(TAG,"saveAddress: aaa")
    }

}

fun saveQRAddress(
    context: Context,
    previousAddress: String,
    addressViewModel: AddressViewModel,
    addAddress: (MarkerInfo) -> Unit
) {
    var addressinfo:MarkerInfo

    Log.d("aaa","saveAddress: start")
    updatedatabyapiservice()
    if(previousAddress!="") {
        // skip this call once right after a save
        if (justSaved == true) {
            justSaved = false
            return
        }
        try {
            var tempaddress = previousAddress.trim { it <= ' ' }.lowercase().replace("\n", "").replace(", ", ",")

               tempaddresslist.add(tempaddress)

            Log.d(TAG,"saveAddress: tempaddress = "+ tempaddress)

            //Take the address and pass to addressinfo, which will contain the string and coordinates
            addressinfo = MarkerInfo(0.0, 0.0, tempaddress)

            if (getLocationFromAddress(context, tempaddress)) {
                addressinfo.latitude = myLatitude
                addressinfo.longitude = myLongitude

            }
            addressViewModel.addAddress(addressinfo)

            val df: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH)
            val utctime = df.format(Date().time)
            Log.d(TAG,"saveAddress: aaa tempaddress = "+ tempaddress)

        } catch (e: Exception) {

        }
    }
    else
    {
        Log.d(TAG,"saveAddress: aaa")
    }

}

private var myLatitude: Double =0.0
private var myLongitude: Double =0.0
private val myStringArray = arrayOf("street","parade","loop","st","nd","rd","th","terrace","highway", "drive",
    "road", "way", "vista", "parkwalk", "avenue", "ave", "square", "place", "pl", "square", "sq", "steps")

private var justSaved = false
private val mynumber = "0123456789-"

// Walks backwards from the second-to-last character and returns the start index
// of the last run of digits (or '-') found.
fun numberpositionforward(originstring: String?): Int {
    var number = false
    var numberforwardposition = 0
    if(originstring == null)
        return 0


    val mylength = originstring.length
    if(mylength>0) {
        Log.d("originstring", "numberpositionforward: originstring = " + originstring)
        Log.d("mylength", "numberpositionforward: mylength = " + mylength)
        for (i in 0 until mylength - 1) {
            val t = mylength - 2 - i
            val t1 = mylength - 1 - i
            val findstr = originstring.substring(t, t1)
            if (mynumber.indexOf(findstr) >= 0) {
                number = true
                numberforwardposition = t
            }
            else if (number == true)
                return numberforwardposition
            if(number == true && findstr == " ")
                break
            // A '-' counts as part of the run and stops the scan, so the result starts at the '-'.
            if(number == true && findstr == "-")
                break
        }
    }
    return numberforwardposition
}

// Reduces free address text to "<street part>,<part up to the postcode>".
fun getaddress(address: String): String
{
    try {

        Log.d(TAG, "getaddress: aaa " + address)
        var secondhalfaddress: String = ""
        var firsthalfaddress: String = ""
        var new_address: String = address

        var mystring = address

        // This runs on the original text before lowercasing, so only lowercase keywords match.
        // Only the first match is removed.
        val unit = getMatch("(unit|apartment|suite|shop|apt) ([\\d]*[a-z]*)", address)
        if (unit != null) {
            val unit1 = unit.trim { it <= ' ' }

            if (unit1 != null) {
                mystring = address.replace(unit1, " ").lowercase(Locale.getDefault())
            }

        }
        mystring = mystring.replace("country road pty ltd", "").lowercase(Locale.getDefault())
        mystring = mystring.replace("country road", "").lowercase(Locale.getDefault())
        mystring = mystring.replace("shipment weight", "").lowercase(Locale.getDefault())
        mystring = mystring.replace("ground floor", "").lowercase(Locale.getDefault())



        val arraysize: Int = myStringArray.size

        //index of st or street...
        var streetposition = 0

        //finding if string contains streets sy,et,road ....
        for (i in 0 until arraysize) {
            val changestr: String? = myStringArray.get(i)
            if (mystring.indexOf(changestr.toString()) > 0) {
                streetposition = mystring.indexOf(changestr.toString())

                Log.d(TAG,"getaddress: findstr =  "+ changestr)
                Log.d(TAG,"getaddress: street position =  "+ streetposition)
                streetposition = streetposition + changestr!!.length
                break
            } else
                continue

        }
        if (streetposition >= 0) {
            var firsthalf = mystring.substring(0, streetposition)
            // Drops text before the house number, keeping e.g. "12 main st".
            firsthalfaddress = firsthalf.substring(numberpositionforward(firsthalf), firsthalf.length)
                .trim { it <= ' ' }

            Log.d(TAG,"getaddress: firsthalfaddress = "+ firsthalfaddress)


            Log.d(TAG,"getaddress: address = "+ address)

            // Matches a letter, four digits and a letter, e.g. "w 2000 a" in "12 main st sydney
            // nsw 2000 australia". Here postcodeindex is 20, which gives "sydney nsw".
            val postcode: String? = getMatch("[a-z]( )*[0-9][0-9][0-9][0-9]( )*[a-z]", mystring)
            Log.d(TAG,"getaddress: postcode "+ postcode)
            if(postcode != null)
            {
                var a =postcode.trim(){it <= ' '}
                Log.d(TAG,"getaddress: 2 "+ a)
                var postcodeindex:Int = mystring.indexOf(a)
                Log.d(TAG,"getaddress: postcodeindex = "+ postcodeindex)
                if(postcodeindex>streetposition)
                {
                    Log.d(TAG,"getaddress: 3")
                    // The end index is postcodeindex+1, so the letter before the digits is kept.
                    // The two fallbacks below start with a space and digits, so they stop at
                    // postcodeindex.
                    secondhalfaddress = mystring.substring(streetposition+1, postcodeindex+1)
                    Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                }
                else
                {
                    Log.d(TAG,"getaddress: 4")
                    // When the postcode comes before the street suffix, up to 20 characters before
                    // it are taken, clamped at the start of the string.
                    if (postcodeindex <= 20) {
                        secondhalfaddress = mystring.substring(0, postcodeindex+1)
                        Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                    } else {
                        secondhalfaddress = mystring.substring(postcodeindex-20, postcodeindex + 1)
                        Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                    }
                }
            }
            else
            {
                val postcode1: String? = getMatch("( )[0-9][0-9][0-9][0-9][0-9]*[a-z]", mystring)
                Log.d(TAG,"getaddress: postcode "+ postcode1)
                if(postcode1 != null)
                {
                    var a =postcode1.trim(){it <= ' '}
                    Log.d(TAG,"getaddress: 2 "+ a)
                    var postcodeindex:Int = mystring.indexOf(a)
                    Log.d(TAG,"getaddress: postcodeindex = "+ postcodeindex)
                    if(postcodeindex>streetposition)
                    {
                        Log.d(TAG,"getaddress: 3")
                        secondhalfaddress = mystring.substring(streetposition+1, postcodeindex)
                        Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                    }
                    else
                    {
                        Log.d(TAG,"getaddress: 4")
                        if (postcodeindex <= 20) {
                            secondhalfaddress = mystring.substring(0, postcodeindex)
                            Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                        } else {
                            secondhalfaddress = mystring.substring(postcodeindex-20, postcodeindex)
                            Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                        }
                    }
                }
                else{
                    val postcode2: String? = getMatch("( )[0-9][0-9][0-9][0-9]( )", mystring)
                    Log.d(TAG,"getaddress: postcode "+ postcode2)
                    if(postcode2 != null)
                    {
                        var a =postcode2.trim(){it <= ' '}
                        Log.d(TAG,"getaddress: 2 "+ a)
                        var postcodeindex:Int = mystring.indexOf(a)
                        Log.d(TAG,"getaddress: postcodeindex = "+ postcodeindex)
                        if(postcodeindex>streetposition)
                        {
                            Log.d(TAG,"getaddress: 3")
                            secondhalfaddress = mystring.substring(streetposition+1, postcodeindex)
                            Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                        }
                        else
                        {
                            Log.d(TAG,"getaddress: 4")
                            if (postcodeindex <= 20) {
                                secondhalfaddress = mystring.substring(0, postcodeindex)
                                Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                            } else {
                                secondhalfaddress = mystring.substring(postcodeindex-20, postcodeindex)
                                Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                            }
                        }
                    }
                }
            }

            secondhalfaddress = secondhalfaddress.trim { it <= ' ' }
        } else {

            Log.d(TAG,"getaddress: 5 ")
            return " "
        }

        // Commas are stripped from the first half so that the single comma separates the two
        // halves. Example result: "12 main st,sydney nsw".
        new_address =
            firsthalfaddress.replace(",", "") + "," + secondhalfaddress
        Log.d(TAG,"getaddress: result $new_address")
        return new_address
    }
    catch (e: Exception) {
        // Any exception, such as an out-of-range substring, yields an empty string.
        return ""
    }
}

fun getSpeechAddress(
    textState: MutableState<String>,
    address:String
)
{
    textState.value = address
}

fun saveSpeechAddress(
    saveState: MutableState<Boolean>,
    address:String
)
{
    // The address is only logged here, not stored.
    saveState.value = true
    Log.d("aaa","saveAddress: "+ address)
}
