package za.org.zalvatro.data.models

/**
 * The sign-in answer: the user and a JWT whose payload holds an integer "exp".
 */
data class UserInfo(
    val user: User,
    val token: String
)
