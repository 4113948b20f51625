/**
 * SmsPaymentManager as SmsTimeoutTask and ShopScreen name it.
 */
class PaySmsLog extends SmsPaymentManager {
}
