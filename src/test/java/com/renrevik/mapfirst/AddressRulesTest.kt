/*
 * Checks the address rules, with Robolectric supplying an application Context. receiver() runs
 * getreceiveraddress on one recognized text and returns the street and suburb joined by a single
 * comma. getaddress and numberpositionforward are tested directly on strings. All expected results
 * are lower case, with no space after the comma.
 */
package com.renrevik.mapfirst

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that turn recognized label, speech or QR text into "<number street>,<suburb>". */
@RunWith(RobolectricTestRunner::class)
class AddressRulesTest {
    /**
     * getreceiveraddress gets a fresh AddressViewModel and a no-op callback on each call, so no
     * view model state carries from one case to the next.
     */
    private fun receiver(text: String): String {
        // myblocktextlist is a global list. It is cleared first so that text left by an earlier
        // call cannot change this result.
        myblocktextlist.clear()
        return getreceiveraddress(ApplicationProvider.getApplicationContext(), "", text, AddressViewModel()) {}
    }

    @Test
    fun theAddressStartsAfterTheFirstMarkerFound() {
        // In each case the words before the delivery marker are dropped, and the result stops at
        // the suburb. The state, the postcode and any sender details after the suburb are left
        // out.
        assertEquals("5 high street,parramatta", receiver("acme pty ltd deliver to 5 high street parramatta nsw 2150"))
        assertEquals("7 elm road,penrith", receiver("express ship 7 elm road penrith nsw 2750 from: acme 9 main street sydney"))
        assertEquals("9 king avenue,ryde", receiver("parcel to: 9 king avenue ryde nsw 2112 from 3 queen street"))
        assertEquals("3 bay parade,manly", receiver("item receiver: 3 bay parade manly nsw 2095"))
    }

    @Test
    fun aStateRightAfterTheStreetTakesTheSuburbFromAfterIt() {
        // When the state follows the street directly, whether abbreviated or spelled out, the
        // suburb is taken from the word after the postcode instead.
        assertEquals("4 river road,sydney", receiver("x deliver to 4 river road nsw 2000 sydney"))
        assertEquals("4 river road,riverstone", receiver("x deliver to 4 river road new south wales 2765 riverstone"))
    }

    @Test
    fun phonesContactsAndUnitsBeforeTheSuburbAreRemoved() {
        // Phone numbers in either format, an attention tag and unit markers between the street and
        // the suburb are all dropped, so every case expects the same result.
        assertEquals("12 george street,parramatta", receiver("x deliver to 12 george street ph: 0412 345 678 parramatta nsw 2150"))
        assertEquals("12 george street,parramatta", receiver("x deliver to 12 george street (02) 9876 5432 parramatta nsw 2150"))
        assertEquals("12 george street,parramatta", receiver("x deliver to 12 george street attn: parramatta nsw 2150"))
        assertEquals("12 george street,parramatta", receiver("x deliver to 12 george street apt 3 parramatta nsw 2150"))
        assertEquals("12 george street,parramatta", receiver("x deliver to 12 george street u 5 parramatta nsw 2150"))
    }

    @Test
    fun sydneyStaysOnlyInNamesThatNeedIt() {
        // A suburb whose own name contains sydney keeps the word. A sydney that trails another
        // suburb is dropped.
        assertEquals("12 george street,north sydney", receiver("x deliver to 12 george street north sydney nsw 2060"))
        assertEquals("12 george street,waterloo", receiver("x deliver to 12 george street waterloo sydney nsw 2017"))
    }

    @Test
    fun noStreetWordGivesNothing() {
        // Without a street word such as street, road, avenue or parade, the rules give an empty
        // string rather than a partial address.
        assertEquals("", receiver("x deliver to john smith parramatta nsw 2150"))
    }

    @Test
    fun getaddressCutsTheUnitAndEndsTheSuburbAtThePostcode() {
        // Unlike the receiver rules, getaddress keeps the state abbreviation on the suburb. In the
        // third case there is no state, and the last token is not a clean postcode, so only the
        // suburb remains.
        assertEquals("12 george street,parramatta nsw", getaddress("unit 5 12 george street parramatta nsw 2150 australia"))
        assertEquals("44 king st,newtown nsw", getaddress("shop 3 44 king st newtown nsw 2042 au"))
        assertEquals("12 george street,parramatta", getaddress("12 george street parramatta 21500x"))
    }

    @Test
    fun numberpositionforwardFindsTheLastRunOfDigits() {
        // The expected values are zero-based character indexes into the input. 0 comes back both
        // for text with no digit and for null.
        assertEquals(4, numberpositionforward("abc 12 main"))
        assertEquals(6, numberpositionforward("x 3 y 45 z"))
        assertEquals(4, numberpositionforward("a 12-14 b")) // a '-' ends the run
        assertEquals(0, numberpositionforward("no digits"))
        assertEquals(0, numberpositionforward(null))
    }
}
