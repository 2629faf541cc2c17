/*
 * Declares an empty class with no fields, methods or annotations.
 */
package com.zallero.requester.service.account.impl;

public class ExternalUserGroupService {

}
