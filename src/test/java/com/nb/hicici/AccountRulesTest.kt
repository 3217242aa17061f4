package com.nb.hicici

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nb.hicici.net.User
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules that start, register, log in and the profile rest on: the login account check and reading the user. (Session's restore paths: AccountJobsTest.) */
@RunWith(AndroidJUnit4::class)
class AccountRulesTest {
    @Test
    fun accountIsAMainlandMobileNumberOrAnEmail() {
        listOf("13812345678", "19900000000", "a@b.co", "User.Name+tag@Example.COM", "x@mail.sub-domain.cn")
            .forEach { assertTrue(it, isValidLoginAccount(it)) }
        listOf(
            "", "12812345678", "1381234567", "138123456789", "+8613812345678", " 13812345678",
            "a@b", "@b.com", "a b@c.com", "a@-b.com", "a@b-.com", "a@b..com", "a@${"x".repeat(64)}.com",
        ).forEach { assertFalse(it, isValidLoginAccount(it)) }
        assertTrue(isValidLoginAccount("a@${"x".repeat(63)}.com"))
    }

    @Test
    fun userNeedsEveryFieldButTheAvatar() {
        System.setProperty("hicici.api.base", "http://h.test")
        val json = JSONObject("""{"id":"u1","account":"a@b.co","nickname":"小嗨","role":"user","balance":100}""")
        val user = User.from(json)
        assertEquals(User("u1", "a@b.co", "小嗨", "user", 100, ""), user)
        assertNull(user.avatarUrl)
        assertEquals("http://h.test/uploads/a.jpg", User.from(json.put("avatar", "/uploads/a.jpg")).avatarUrl)
        assertEquals("https://cdn.test/a.jpg", User.from(json.put("avatar", "https://cdn.test/a.jpg")).avatarUrl)
        assertThrows(JSONException::class.java) { User.from(JSONObject(json.toString()).put("balance", "many")) }
        listOf("id", "account", "nickname", "role", "balance").forEach { key ->
            assertThrows(key, JSONException::class.java) { User.from(JSONObject(json.toString()).apply { remove(key) }) }
        }
    }
}
