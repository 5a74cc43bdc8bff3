package za.org.zalvatro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.fragments.HomeFragment

class SignInTest : AppTestSupport() {
    @Test
    fun acceptedTeacherReachesTheHomePageOfTheirOwnSchool() {
        val home = home()
        val page = home.waitForPage(HomeFragment::class.java)
        assertEquals(12, DataManager.schoolInstance.id)
        assertTrue(DataManager.ageGroupInfoList.isNotEmpty())
        assertTrue(texts(page.requireView()).contains("SUNFLOWER EDUCARE"))
        assertTrue(HomeScreen.getHomeScreen() === home)
    }
}
