/*
 * Collects the app's shared top-level constants: resource and help links, menu labels, user-facing
 * error texts, date patterns, key prefixes and the fixed option lists for payments, subsidies,
 * registration status and template labels. Utils reads the date patterns and the empty-response
 * message. TEMPLATE_TYPES lines up by index with the codes returned by AssessmentType.apply(). The
 * plain strings are const val, so they are inlined at compile time; lists cannot be const, so they
 * are plain read-only vals.
 */
package za.org.zalvatro.common

const val CURRICULUM = "curriculum"
/**
 * Twenty TERMnn_LINK entries follow, five for each leading digit from 1 to 4, and each names one
 * bulletin document.
 */
const val TERM11_LINK = "https://assets.example/494/Bulletin_Term1_week1-my-new-class-and-friends.pdf"
const val TERM12_LINK = "https://assets.example/502/Bulletin_Term1_Week-3-4-My-Body.pdf"
const val TERM13_LINK = "https://assets.example/496/Bulletin_Term1_Week5-My-senses.pdf"
const val TERM14_LINK = "https://assets.example/497/Bulletin_Term-1_Week-7-My-Family.pdf"
const val TERM15_LINK = "https://assets.example/498/Bulletin_Tern-1_Week-9-10-My-Clothes.pdf"
const val TERM21_LINK = "https://assets.example/499/Bulletin_Term-2_Week-1-My-Home.pdf"
const val TERM22_LINK = "https://assets.example/738/Bulletin_Term-2_Week-3-4-Hygiene.pdf"
const val TERM23_LINK = "https://assets.example/739/Bulletin_Term-2_Week5-6-Habits.pdf"
const val TERM24_LINK = "https://assets.example/733/Bulletin_Term-2-Week-7-8-Emotions.pdf"
const val TERM25_LINK = "https://assets.example/734/Bulletin_Term-2-Week-9-10-Seasons.docx.pdf"
const val TERM31_LINK = "https://assets.example/735/Bulletin-Term-3-Week-1-2-Pets.pdf"
const val TERM32_LINK = "https://assets.example/736/Bulletin-Term-3-Week-3-4-Occupations.pdf"
const val TERM33_LINK = "https://assets.example/761/Bulletin-Term-3-Week-5-6-Farm-animals.pdf"
const val TERM34_LINK = "https://assets.example/817/Bulletin-Term-3-Week-7-8-Fruit-and-Veg.pdf"
const val TERM35_LINK = "https://assets.example/818/Bulletin-Term-3-Week-9-10-Insects.pdf"
const val TERM41_LINK = "https://assets.example/819/Bulletin_Term-4_week-1-2-Transport.pdf"
const val TERM42_LINK = "https://assets.example/820/Bulletin_Term-4_-Week-3-4-The-Sea.pdf"
const val TERM43_LINK = "https://assets.example/1658/Bulletin_Term-4_-Week-5-6-Wild-Animals.pdf"
const val TERM44_LINK = "https://assets.example/1659/Bulletin_term-4-Week-7-8-Birds.pdf"
const val TERM45_LINK = "https://assets.example/1660/Bulletin_Term-4-Week-9-10-Reptiles.pdf"
const val RUBRIC_23_LINK = "https://assets.example/868/2-3-year-old-learner-assessment-checklist.pdf?v=1638190171"
const val RUBRIC_34_LINK = "https://assets.example/826/3-4-yr-assessment-activities.pdf?v=1635225576"
const val RUBRIC_45_LINK = "https://assets.example/827/4-5yrs-assessment-activities.pdf?v=1635225634"
const val RUBRIC_TEACHER_LINK = "https://assets.example/591/Teacher-Professional-Development-Assessment-Criteria.pdf?v=1624441400"
const val JOB_DESCRIPTION_LINK = "https://en.wikipedia.org/wiki/Job_description"
const val TEACHER_JOB_DESCRIPTION_LINK = "https://app.example/nest/nest-resources/2"
const val PRINCIPAL_JOB_DESCRIPTION_LINK = "https://assets.example/236/Principal-job-description.pdf?v=1616157149"
const val GIRAFFE_HELP_DESK = "https://app.example/gas-portal/giraffe/helpdesk"
const val LION_HELP_DESK = "https://app.example/gas-portal/lion/helpdesk"
const val MEERKAT_HELP_DESK = "https://app.example/gas-portal/meerkat/helpdesk"
const val MY_COURSE_URL = "https://sandbox.example/nest/articulate/term3week3"
const val MY_TRAINING_URL = "https://academy.example"
const val MY_NALBALI_URL = "https://nalibali.org/"
const val MY_BOOKDASH_URL = "https://bookdash.org/books/"
const val CURRICULUM_LINK = "https://assets.example/1172/Online-Curriculum-Login-Guide.pdf?v=1648535737"
const val PRIVACY_POLICY_LINK = "https://www.site.example/privacy-policy/"



/**
 * Menu labels are kept as exact strings, so any code that matches on them needs the same spelling
 * and case.
 */
const val BUSINESS_MENU = "Business"
const val LEARNER_MENU = "Learner"
const val STAFF_MENU = "Staff"
const val SCHOOL_MENU = "School"
const val ATTENDANCE_MENU = "Attendance"
const val FEE_MENU = "Fees"
const val MY_TOOLS_MENU = "tools"
const val ASSESSMENT_MENU = "Assessment"


/**
 * Utils.handleAPIError shows this when the error body is empty or is the literal text (empty).
 */
const val API_ERROR_WHEN_MESSAGE_EMPTY = "We are experiencing a technical error right now. Please try again later."
const val API_ERROR_MESSAGE = "Something went wrong. Please contact support."


// app simple date formatter
const val APP_DATE_FORMAT = "dd-MMM-yyyy"

// applications date formatter
const val SYS_DATE_FORMAT = "yyyy-MM-dd"

/**
 * Every prefix begins with prod_ and ends in an underscore, so appending a value directly gives a
 * delimited key with no extra separator.
 */
const val SCHOOL_GENERAL = "prod_SCHOOL_GENERAL_"
const val LEARNER_ENROLL = "prod_LEARNER_ENROLL_"
const val LEARNER_ATTENDANCE = "prod_LEARNER_ATTENDANCE_"
const val TEMPORARY_ATTENDANCE = "prod_TEMPORARY_ATTENDANCE_"
const val LEARNER_PAYMENT = "prod_LEARNER_PAYMENT_"
const val TOPIC_USERID = "prod_TOPIC_"



// payment types
val INCOME_TYPES: List<String> = listOf("School Fee", "Subsidy", "Other")
val EXPENSE_TYPES: List<String> = listOf("Salary", "Rent", "Food", "UIF", "Rates and Water", "Electricity, Gas and Paraffin",
    "Airtime and Other Telephone", "Transport and Fuel", "Cleaning Materials", "Office Supplies", "Outings",
    "Maintenance and Renovations", "Bank Charges", "Contingency / Savings", "Franchisee Salary", "Other", "Franchise Fee / Loan Repayment")
/**
 * These option lists come from listOf, which yields a read-only List, so callers cannot add or
 * remove entries through these references.
 */
val PAYMENT_MODES: List<String> = listOf("EFT", "Cash", "Credit Card", "Debit Card", "Other")
val SUBSIDY_SOURCES: List<String> = listOf("DSD", "Other")
val DSD_REGISTRATION_STATUS: List<String> = listOf("Registered", "Not Registered","Conditionally Registered", "Application Submitted", "Expired", "Application Denied")
/**
 * Seventeen labels are indexed 0 to 16. Positions 2, 4 and 9 through 14 carry the names for
 * AssessmentType codes, so LEARNER.apply() = 4 gives Learner and ECDGOLD.apply() = 14 gives ECD
 * Programme - Gold. Every other slot holds its own index as text, which keeps the later positions
 * aligned.
 */
val TEMPLATE_TYPES: List<String> = listOf("0", "1", "Teacher", "3", "Learner", "5", "6", "7", "8", "Partial Care Facility - Bronze", "Partial Care Facility - Silver", "Partial Care Facility - Gold", "ECD Programme - Bronze", "ECD Programme - Silver", "ECD Programme - Gold", "15", "16")
