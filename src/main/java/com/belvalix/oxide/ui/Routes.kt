/*
 * Lists the app's screens as enum constants; the navigation graph matches their route strings, and
 * callers such as the menu pass the constants themselves.
 */
package com.belvalix.oxide.ui

/**
 * The app's destinations; route is the NavHost pattern (the quiz takers add "/{quizId}").
 */
enum class Routes(val route: String) {
    Splash("splash"),
    Menu("menu"),
    PublicQuiz("public_quiz"),
    PrivateQuiz("private_quiz"),
    Settings("settings"),
    ParticipantInfo("participant_info"),
    QuizTaker("quiz_taker"),
    PrivateQuizTaker("private_quiz_taker"),
}
