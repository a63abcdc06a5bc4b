/*
 * Reply to a notice display report, with only the common fields.
 */
package com.pribezo.api.valueObjects;

public class NoticeDisplayResponse extends ResponseBase {
}
